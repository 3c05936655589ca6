/*
 * Variable-length list of one element type, unlike ArrayType, which carries a size.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class ListType(val element: Type) : GenericType()
