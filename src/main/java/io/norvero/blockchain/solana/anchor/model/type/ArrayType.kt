/*
 * Fixed-length array of one element type, with size holding the element count.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class ArrayType(val element: Type, val size: Int) : GenericType()
