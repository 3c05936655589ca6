/*
 * Named type definition with nullable docs, whose type is picked by its kind property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeDefinitionIDLv1(val name: String, val docs: List<String>?, val type: TypeDefinitionKindIDLv1)
