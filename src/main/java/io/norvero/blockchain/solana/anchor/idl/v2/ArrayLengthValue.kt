/*
 * Array length variant that holds a fixed numeric size as a Long.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class ArrayLengthValue(
    val value: Long
): ArrayLengthIDLv2()
