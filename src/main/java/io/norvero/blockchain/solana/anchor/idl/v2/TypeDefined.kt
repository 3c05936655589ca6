/*
 * Reference to a named type, recognized by its "defined" field; generics default to an empty list.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefined(val defined: Defined) : TypeComposedIDLv2() {

    data class Defined(
        val name: String,
        val generics: List<GenericArgumentIDLv2> = emptyList(),
    )
}
