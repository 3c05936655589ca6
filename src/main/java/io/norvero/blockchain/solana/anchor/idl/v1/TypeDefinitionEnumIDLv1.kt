/*
 * Enum kind of a type definition, used when kind is enum.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeDefinitionEnumIDLv1(
    val variants: List<EnumVariantIDLv1>
) :
    TypeDefinitionKindIDLv1()
