/*
 * Seed variant tagged "const"; its value is a fixed list of integers.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class SeedConstIDLv2(
    val value: List<Int>,
): SeedIDLv2()
