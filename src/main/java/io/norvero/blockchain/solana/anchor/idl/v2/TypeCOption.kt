/*
 * Composed type recognized by its "coption" field, which holds the inner type recursively.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeCOption(
    val coption: TypeIDLv2
): TypeComposedIDLv2()
