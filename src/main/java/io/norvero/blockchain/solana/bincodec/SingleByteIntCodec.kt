package io.norvero.blockchain.solana.bincodec

/**
 * Encodes an Int as one byte, so values outside 0..255 are truncated; reads are unsigned.
 */
internal object SingleByteIntCodec : BinaryCodec<Int> {
    override fun readFrom(reader: BinaryReader): Int = reader.readUByte().toInt()

    override fun writeTo(writer: BinaryWriter, value: Int) {
        writer.writeByte(value.toByte())
    }

}
