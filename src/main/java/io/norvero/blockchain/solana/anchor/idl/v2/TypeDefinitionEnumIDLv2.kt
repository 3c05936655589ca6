/*
 * Holds an enum type definition's variants; Jackson chooses it when kind is "enum".
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefinitionEnumIDLv2(
    val variants: List<EnumVariantIDLv2>,
) : TypeDefinitionKindIDLv2()
