/*
 * Defines a type alias by wrapping the aliased TypeIDLv2, chosen when kind is "type".
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefinitionTypeIDLv2(
    val alias: TypeIDLv2,
) : TypeDefinitionKindIDLv2()
