/*
 * Layout modifiers for a representation; by default not packed and with no alignment given.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ReprModifierIDLv2(
    val packed: Boolean = false,
    val align: Int? = null,
)
