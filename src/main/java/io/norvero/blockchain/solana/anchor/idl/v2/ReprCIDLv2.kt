/*
 * C representation variant, tagged "c"; its modifier defaults to unpacked with no explicit
 * alignment.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ReprCIDLv2(
    val modifier: ReprModifierIDLv2 = ReprModifierIDLv2(),
): ReprIDLv2()
