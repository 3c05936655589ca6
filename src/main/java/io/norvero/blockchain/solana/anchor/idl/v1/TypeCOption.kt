/*
 * Composed type wrapping an inner type, deduced from a coption property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeCOption(val coption: TypeIDLv1) : TypeComposedIDLv1()
