/*
 * Composed type wrapping an optional inner type, deduced from an option property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeOption(val option: TypeIDLv1) : TypeComposedIDLv1()
