/*
 * A string with the same 8-byte length prefix as LengthPrefixBytesCodec. The length counts encoded
 * bytes, not characters, so "é" is written with length 2.
 */
package io.norvero.blockchain.solana.bincodec

object LengthPrefixStringCodec : BinaryCodec<String> {
    override fun readFrom(reader: BinaryReader): String {
        val length = reader.readInt32()
        reader.skip(4)
        val result = reader.readBytes(length)
        // String(ByteArray) decodes with Kotlin's default UTF-8, matching toByteArray() in
        // writeTo.
        return String(result)
    }

    override fun writeTo(writer: BinaryWriter, value: String) {
        val bytes = value.toByteArray()
        writer.writeInt32(bytes.size)
        writer.writeInt32(0)
        writer.writeBytes(bytes)
    }
}
