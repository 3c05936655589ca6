/*
 * Fixed-width 128- and 256-bit integer codecs that store BigInteger values little-endian, signed
 * ones as two's complement and unsigned ones as a plain magnitude. Each object passes its byte
 * width, 16 or 32, to shared helpers. Reads reverse the bytes into BigInteger's big-endian order.
 * Writes reverse BigInteger's minimal encoding and pad it to the full width.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

import java.math.BigInteger

object BigIntegerCodecs {

    object Int128Codec : BinaryCodec<BigInteger> {
        override fun readFrom(reader: BinaryReader): BigInteger = readSignedValue(reader, 16)

        override fun writeTo(writer: BinaryWriter, value: BigInteger) {
            writeSignedValue(writer, value, 16)
        }
    }

    object UInt128Codec : BinaryCodec<BigInteger> {
        override fun readFrom(reader: BinaryReader): BigInteger = readUnsignedValue(reader, 16)

        override fun writeTo(writer: BinaryWriter, value: BigInteger) {
            writeUnsignedValue(writer, value, 16)
        }
    }

    object Int256Codec : BinaryCodec<BigInteger> {
        override fun readFrom(reader: BinaryReader): BigInteger = readSignedValue(reader, 32)

        override fun writeTo(writer: BinaryWriter, value: BigInteger) {
            writeSignedValue(writer, value, 32)
        }
    }

    object UInt256Codec : BinaryCodec<BigInteger> {
        override fun readFrom(reader: BinaryReader): BigInteger = readUnsignedValue(reader, 32)

        override fun writeTo(writer: BinaryWriter, value: BigInteger) {
            writeUnsignedValue(writer, value, 32)
        }
    }

    /**
     * After reversal the sign bit of the top byte decides the sign, so 16 bytes of 0xFF read as
     * -1.
     */
    private fun readSignedValue(reader: BinaryReader, size: Int): BigInteger {
        return reader.readBytes(size)
            .reversedArray()
            .let { BigInteger(it) }
    }

    private fun writeSignedValue(writer: BinaryWriter, value: BigInteger, size: Int) {
        val content = value.toByteArray()
        require(content.size <= size) { "Value $value is too big" }
        content.reverse()
        writer.writeBytes(content)
        // Sign-extends the missing high bytes: -1 encodes as [0xFF] and gets 15 more 0xFF bytes at
        // width 16, while 128 encodes as [0x00, 0x80] and is padded with zeros.
        writer.fill(
            if (value.signum() == -1) 0xFF.toByte() else 0x00.toByte(),
            size - content.size
        )
    }

    private fun readUnsignedValue(reader: BinaryReader, size: Int): BigInteger {
        return reader.readBytes(size)
            .reversedArray()
            .let { BigInteger(1, it) }
    }

    private fun writeUnsignedValue(writer: BinaryWriter, value: BigInteger, size: Int) {
        require(value.signum() != -1) { "Unsigned value must be non-negative" }
        val raw = value.toByteArray()
        // Drop the extra sign byte BigInteger adds when the top bit is set
        val content = if (raw.size == size + 1 && raw[0] == 0.toByte()) {
            raw.sliceArray(1..size)
        } else {
            raw
        }
        require(content.size <= size) { "Value $value is too big" }
        content.reverse()
        writer.writeBytes(content)
        writer.fill(0, size - content.size)
    }
}
