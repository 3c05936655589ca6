/*
 * Named constant with optional docs, a type, and its value kept as text.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ConstantIDLv2(
    val name: String,
    val docs: List<String>?,
    val type: TypeIDLv2,
    val value: String
)
