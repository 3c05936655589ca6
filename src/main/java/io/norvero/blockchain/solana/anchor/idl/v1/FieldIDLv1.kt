package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * General field definition, usually a struct field definition.
 *
 * @property name Name of the field
 * @property docs Field description
 * @property type Field data type
 */
public data class FieldIDLv1(val name: String, val docs: List<String>?, val type: TypeIDLv1) :
    EnumVariantValueIDLv1
