package io.norvero.blockchain.solana.anchor.idl.v2

/**
 * A generic argument of a defined type: a type when kind is "type", a constant value when kind is
 * "const".
 */
data class GenericArgumentIDLv2(
    val kind: String,
    val type: TypeIDLv2? = null,
    val value: String? = null,
)
