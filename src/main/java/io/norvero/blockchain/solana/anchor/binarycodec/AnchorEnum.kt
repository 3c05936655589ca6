/*
 * Gives an enum constant a one-byte id used as its encoded form.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

interface AnchorEnum<T : Enum<T>> {
    val id: Byte
}
