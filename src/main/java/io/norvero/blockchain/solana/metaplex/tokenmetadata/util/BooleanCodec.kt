/*
 * Encodes a Boolean as one byte, 0x01 for true and 0x00 for false.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.util

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

object BooleanCodec : BinaryCodec<Boolean> {
    override fun readFrom(reader: BinaryReader): Boolean {
        val src = reader.readByte()
        // Only byte 0x01 reads as true; any other value, including 0x02, reads as false.
        return src.compareTo(0x01) == 0
    }

    override fun writeTo(writer: BinaryWriter, value: Boolean) {
        if (value) writer.writeByte(0x01)
        else writer.writeByte(0x00)
    }
}
