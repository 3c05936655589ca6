/*
 * Composed type for a vector of elements, deduced from a vec property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeList(
    val vec: TypeIDLv1
) : TypeComposedIDLv1()
