/*
 * Encodes a list as a 32-bit element count followed by each element in order through the wrapped
 * codec.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.util

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class FixedArrayCodec<T>(
    private val valueCodec: BinaryCodec<T>,
) : BinaryCodec<List<T>> {
    override fun readFrom(reader: BinaryReader): List<T> {
        val size = reader.readInt32()
        // A count of zero or a negative count yields an empty list, since the range is then empty.
        return (0 until size).map { reader.readValue(valueCodec) }
    }

    override fun writeTo(writer: BinaryWriter, value: List<T>) {
        writer.writeInt32(value.size)

        for (item in value) {
            writer.writeValue(item, valueCodec)
        }
    }
}
