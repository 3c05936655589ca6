/*
 * Alias kind, used when kind is type; alias holds the aliased type.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeDefinitionTypeIDLv1(val alias: TypeIDLv1) : TypeDefinitionKindIDLv1()
