/*
 * A byte array prefixed by its length as two 4-byte ints: the count, then zero. Reading skips the
 * second int without checking it, so only counts that fit the first int are read.
 */
package io.norvero.blockchain.solana.bincodec

object LengthPrefixBytesCodec : BinaryCodec<ByteArray> {
    override fun readFrom(reader: BinaryReader): ByteArray {
        val length = reader.readInt32()
        reader.skip(4)
        return reader.readBytes(length)
    }

    override fun writeTo(writer: BinaryWriter, value: ByteArray) {
        writer.writeInt32(value.size)
        writer.writeInt32(0)
        writer.writeBytes(value)
    }
}
