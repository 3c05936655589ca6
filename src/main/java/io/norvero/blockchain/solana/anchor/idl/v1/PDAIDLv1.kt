/*
 * Holds a PDA's seeds in order, plus an optional seed for the program.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class PDAIDLv1(
    val seeds: List<SeedIDLv1>,
    val program: SeedIDLv1?,
)
