/*
 * Rust representation variant, tagged "rust"; it has the same default modifier as the C variant.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ReprRustIDLv2(
    val modifier: ReprModifierIDLv2 = ReprModifierIDLv2(),
): ReprIDLv2()
