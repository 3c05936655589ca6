/*
 * Struct kind of a type definition, used when kind is struct.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeDefinitionStructIDLv1(val fields: List<FieldIDLv1>) : TypeDefinitionKindIDLv1()
