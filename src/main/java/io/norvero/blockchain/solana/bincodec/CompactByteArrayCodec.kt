/*
 * Reads and writes a raw byte array behind a compact-u16 length, reusing CompactArrayCodec's
 * routines. The bytes are copied whole rather than through a per-item codec, so writing an array
 * longer than 32767 throws.
 */
package io.norvero.blockchain.solana.bincodec

object CompactByteArrayCodec : BinaryCodec<ByteArray> {
    override fun readFrom(reader: BinaryReader): ByteArray {
        val count = CompactArrayCodec.deserializeCompactU16(reader)
        return reader.readBytes(count)
    }

    override fun writeTo(writer: BinaryWriter, value: ByteArray) {
        val rawCount = CompactArrayCodec.serializeCompactU16(value.size)
        writer.writeBytes(rawCount)
        writer.writeBytes(value)
    }
}
