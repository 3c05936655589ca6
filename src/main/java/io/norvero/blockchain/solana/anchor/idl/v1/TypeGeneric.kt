/*
 * Composed type holding a generic parameter name, deduced from a generic property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeGeneric(
    val generic: String
) : TypeComposedIDLv1()
