/*
 * Composed type chosen when the JSON object has an array property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeArray(
    val array: ArraySpecIDLv1
) : TypeComposedIDLv1()
