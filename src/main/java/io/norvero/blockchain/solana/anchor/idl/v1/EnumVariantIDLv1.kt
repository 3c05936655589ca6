package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * Enum variant definition
 *
 * @property name Name of the enum variant
 * @property fields Enum variant field list
 */
public data class EnumVariantIDLv1(val name: String, val fields: List<EnumVariantValueIDLv1>?)
