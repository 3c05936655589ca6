/*
 * Describes one named type: optional docs and repr, an untyped serialization value, generics
 * defaulting to empty, and its kind.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefinitionIDLv2(
    val name: String,
    val docs: List<String>?,
    val serialization: Any?,
    val repr: ReprIDLv2?,
    val generics: List<TypeDefinitionGenericIDLv2> = listOf(),
    val type: TypeDefinitionKindIDLv2,
)
