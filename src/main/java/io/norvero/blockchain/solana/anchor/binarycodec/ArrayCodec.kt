/*
 * Codec for fixed-length lists: it reads exactly size elements with the element codec and writes
 * them back in order with no length prefix.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class ArrayCodec<T>(
    private val valueCodec: BinaryCodec<T>,
    val size: Int
) : BinaryCodec<List<T>> {
    override fun readFrom(reader: BinaryReader): List<T> {
        return (0..<size).map {
            reader.readValue(valueCodec)
        }
    }

    override fun writeTo(writer: BinaryWriter, value: List<T>) {
        // Reads always consume exactly size elements, so writes must supply the same count.
        require(value.size == size) { "Array value must have exactly $size elements (${value.size} given)" }
        value.forEach {
            writer.writeValue(it, valueCodec)
        }
    }
}
