/*
 * Composed type naming another type through its defined string.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class TypeDefined(
    val defined: String
) : TypeComposedIDLv1()
