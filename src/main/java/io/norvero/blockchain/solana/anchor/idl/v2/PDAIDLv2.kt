/*
 * Describes a PDA by its seed list plus an optional program seed.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class PDAIDLv2(
    val seeds: List<SeedIDLv2>,
    val program: SeedIDLv2?,
)
