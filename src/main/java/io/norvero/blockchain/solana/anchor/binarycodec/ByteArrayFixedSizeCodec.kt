package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

/**
 * Exactly size raw bytes with no length prefix, as a u8 array of fixed length is laid out.
 */
class ByteArrayFixedSizeCodec(private val size: Int) : BinaryCodec<ByteArray> {
    override fun readFrom(reader: BinaryReader): ByteArray = reader.readBytes(size)

    override fun writeTo(writer: BinaryWriter, value: ByteArray) {
        // Reading has no check of its own, so a wrong-sized value written here would shift every
        // field read after it.
        require(value.size == size) { "Byte array value must have exactly $size bytes (${value.size} given)" }
        writer.writeBytes(value)
    }
}
