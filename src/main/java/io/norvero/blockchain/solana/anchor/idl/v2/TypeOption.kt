/*
 * Describes an optional value whose inner type, held in option, may be any TypeIDLv2.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeOption(
    val option: TypeIDLv2,
) : TypeComposedIDLv2()
