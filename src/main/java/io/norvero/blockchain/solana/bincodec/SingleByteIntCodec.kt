package io.norvero.blockchain.solana.bincodec

/**
 * Encodes an Int as one byte, so values outside -128..127 are truncated; reads sign-extend.
 */
internal object SingleByteIntCodec : BinaryCodec<Int> {
    override fun readFrom(reader: BinaryReader): Int = reader.readByte().toInt()

    override fun writeTo(writer: BinaryWriter, value: Int) {
        writer.writeByte(value.toByte())
    }

}
