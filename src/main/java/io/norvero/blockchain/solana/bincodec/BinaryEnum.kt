/*
 * Lets an enum constant carry the value that BinaryEnumCodec reads and writes for it.
 */
package io.norvero.blockchain.solana.bincodec

interface BinaryEnum<T : Enum<T>, VAL> {
    val value: VAL
}
