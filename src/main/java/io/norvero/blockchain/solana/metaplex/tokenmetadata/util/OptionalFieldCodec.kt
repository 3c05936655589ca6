/*
 * Wraps another codec to encode a nullable value as a one-byte presence flag, followed by the
 * value only when present.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.util

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class OptionalFieldCodec<VALUE>(
    private val valueCodec: BinaryCodec<VALUE>,
) : BinaryCodec<VALUE?> {
    override fun readFrom(reader: BinaryReader): VALUE? {
        // Only flag 0x01 reads a value; any other byte yields null without consuming further
        // bytes.
        return if (reader.readByte() == 0x01.toByte()) valueCodec.readFrom(reader) else null
    }

    override fun writeTo(writer: BinaryWriter, value: VALUE?) {
        if (value != null) {
            writer.writeByte(0x01)
            writer.writeValue(value, valueCodec)
        } else {
            writer.writeByte(0x00)
        }
    }
}
