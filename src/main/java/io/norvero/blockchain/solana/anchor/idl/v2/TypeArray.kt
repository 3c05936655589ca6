/*
 * Composed type wrapping an array spec, recognized by its "array" field.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeArray(
    val array: ArraySpecIDLv2
): TypeComposedIDLv2()
