/*
 * Seed variant tagged "arg"; its path names the argument whose value feeds the seed.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class SeedArgumentIDLv2(
    val path: String,
): SeedIDLv2()
