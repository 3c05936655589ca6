/*
 * Length-prefixed byte arrays: writeTo writes the array size and then its bytes, and readFrom
 * reads them back in that same order.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

/**
 * Borsh bytes: a u32 length, then the raw bytes.
 */
object ByteArrayVariableSizeCodec : BinaryCodec<ByteArray> {
    /**
     * The prefix is read first and sets how many bytes follow; a zero prefix yields an empty
     * array.
     */
    override fun readFrom(reader: BinaryReader): ByteArray = reader.readBytes(reader.readInt32())

    override fun writeTo(writer: BinaryWriter, value: ByteArray) {
        writer.writeInt32(value.size)
        writer.writeBytes(value)
    }
}
