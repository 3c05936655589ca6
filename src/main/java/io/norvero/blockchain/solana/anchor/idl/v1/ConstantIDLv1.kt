package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * @property name Name of the constant
 * @property type Constant data type
 * @property value Raw value
 */
public data class ConstantIDLv1(val name: String, val type: TypeIDLv1, val value: String)
