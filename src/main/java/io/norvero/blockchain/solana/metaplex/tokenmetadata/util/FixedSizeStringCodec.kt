package io.norvero.blockchain.solana.metaplex.tokenmetadata.util

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

/**
 * Encodes an Int32 length followed by exactly bufferSize bytes, zero-padded.
 */
class FixedSizeStringCodec(
    private val bufferSize: Int,
) : BinaryCodec<String> {
    override fun readFrom(reader: BinaryReader): String {
        val stringSize = reader.readInt32()
        val buffer = reader.readBytes(bufferSize)

        // The length prefix must equal bufferSize, as writeTo writes it: the string is stored
        // padded to the whole buffer.
        require(bufferSize == stringSize) { "Invalid fixed string size. Specified $bufferSize, got $stringSize" }

        // A string that fills the whole buffer has no zero terminator
        val realStringLength = buffer.indexOf(0).let { if (it < 0) buffer.size else it }
        // Keeps bytes before the first zero; with bufferSize 8 and "abc", bytes 3..7 are padding
        // and are dropped.
        val trimmedBuffer = buffer.sliceArray(0 until realStringLength)
        return trimmedBuffer.decodeToString()
    }

    override fun writeTo(writer: BinaryWriter, value: String) {
        val valueBuffer = value.encodeToByteArray()
        // Limit is in UTF-8 bytes, not characters, so multibyte text hits it sooner.
        require(valueBuffer.size <= bufferSize) {
            "String value is too big (" + valueBuffer.size + "). Maximum allowed: " + bufferSize
        }
        writer.writeInt32(bufferSize)
        writer.writeBytes(valueBuffer)
        writer.fill(0, bufferSize - valueBuffer.size)
    }
}
