/*
 * Array length variant that carries a string in generic instead of a number.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ArrayLengthGeneric(
    val generic: String
): ArrayLengthIDLv2()
