/*
 * Encodes a list as a compact-u16 count followed by each item written through the item codec. It
 * also holds the compact-u16 routines that CompactByteArrayCodec calls. The count uses 7 bits per
 * byte, low bits first, and a set high bit means another byte follows. The third byte carries only
 * the top 2 bits.
 */
package io.norvero.blockchain.solana.bincodec

import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Codec for arrays prefixed with a compact-u16 item count.
 */
class CompactArrayCodec<ITEM>(
    private val codec: BinaryCodec<ITEM>,
) : BinaryCodec<List<ITEM>> {
    override fun readFrom(reader: BinaryReader): List<ITEM> {
        val count = deserializeCompactU16(reader)
        // For a count of zero the range 1..0 is empty, so an empty list comes back; items are read
        // in order.
        return (1..count).map { reader.readValue(codec) }
    }

    override fun writeTo(writer: BinaryWriter, value: List<ITEM>) {
        val rawCount = serializeCompactU16(value.size)
        writer.writeBytes(rawCount)
        value.forEach { writer.writeValue(it, codec) }
    }

    companion object {
        private const val HIGH_BIT = 0b10000000.toByte() // 0x80
        private const val LOWER_7_BITS_MASK = 0b01111111.toByte() // 0x7F
        private const val LOWER_2_BITS_MASK = 0b00000011.toByte() // 0x03

        internal fun serializeCompactU16(value: Int): ByteArray {
            // Three bytes hold at most 7+7+2 = 16 bits; the array is cut down to bytesWritten
            // before returning.
            val rawCount = ByteArray(3)

            when {
                value < 0 -> throw IllegalArgumentException("Compact-u16 can't be negative")
                // Accepted input is 0..32767; anything outside throws before any byte is set.
                value > 32767 -> throw IllegalArgumentException("Value $value is too big for compact-u16 encoding")
            }

            var bytesWritten: Int

            when {
                // 127 is the largest value that fits one byte.
                value <= 0x7F -> {
                    rawCount[0] = value.toByte()
                    bytesWritten = 1
                }
                // Two bytes cover up to 14 bits. Example: 300 gives 0x80 | (300 and 0x7F = 0x2C) =
                // 0xAC, then 300 shr 7 = 0x02.
                value <= 0x3FFF -> {
                    rawCount[0] = HIGH_BIT or (value and 0x7F).toByte()
                    rawCount[1] = (value shr 7).toByte()
                    bytesWritten = 2
                }
                else -> {
                    rawCount[0] = (HIGH_BIT or (value and 0x7F).toByte())
                    rawCount[1] = (HIGH_BIT or ((value shr 7) and 0x7F).toByte())
                    // Only bits 14 and 15 land here. Example: 20000 encodes as 0xA0, 0x9C, 0x01.
                    rawCount[2] = ((value shr 14) and 0x3).toByte()
                    bytesWritten = 3
                }
            }

            // Keeps only the bytes actually used, so 5 returns one byte and 300 returns two.
            return rawCount.sliceArray(IntRange(0, bytesWritten - 1))
        }

        internal fun deserializeCompactU16(reader: BinaryReader): Int {
            var value = 0

            val maxLen = 3
            // Reads at most three bytes, ORing each 7-bit group in at a shift of 7*i. It stops
            // early at a byte whose high bit is clear.
            for (i in 0 until maxLen) {
                val encByte = reader.readByte()
                val elemValue = encByte.and(LOWER_7_BITS_MASK).toInt()
                val newVal = elemValue shl (7 * i)
                value = value.or(newVal)

                // Example: reading 0xAC, 0x02 gives 44 | (2 shl 7) = 300, and the loop stops after
                // the second byte.
                if (!encByte.checkBit(HIGH_BIT)) break
            }

            return value
        }
    }
}
