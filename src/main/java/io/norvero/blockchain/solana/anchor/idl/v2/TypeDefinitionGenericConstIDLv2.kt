/*
 * Stores a name and a type string as one entry of a definition's generics list.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefinitionGenericConstIDLv2(val name: String, val type: String) : TypeDefinitionGenericIDLv2()
