/*
 * Describes a list whose element type, held in vec, may be any TypeIDLv2, including another list.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeList(
    val vec: TypeIDLv2,
) : TypeComposedIDLv2()
