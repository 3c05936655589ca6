/*
 * Wraps a single generic string as one case of TypeComposedIDLv2.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeGeneric(
    val generic: String,
) : TypeComposedIDLv2()
