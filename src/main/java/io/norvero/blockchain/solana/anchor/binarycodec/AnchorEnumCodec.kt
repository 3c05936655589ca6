/*
 * Encodes an AnchorEnum constant as its id byte, and decodes by matching that byte against the
 * supplied constants.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class AnchorEnumCodec<T>(
    private val enumValues: List<T>
) : BinaryCodec<T> where T : Enum<T>, T : AnchorEnum<T> {
    override fun readFrom(reader: BinaryReader): T {
        val value = reader.readByte()
        // A linear search picks the first constant with that id; an unmatched byte throws
        // IllegalArgumentException.
        return enumValues.find { it.id == value }
            ?: throw IllegalArgumentException("Unknown enum value $value")
    }

    override fun writeTo(writer: BinaryWriter, value: T) {
        writer.writeByte(value.id)
    }

    companion object {
        /**
         * Builds the list from all constants of the reified enum type.
         */
        inline fun <reified T> createCodec(): AnchorEnumCodec<T>
                where T : Enum<T>, T : AnchorEnum<T> =
            AnchorEnumCodec(enumValues<T>().toList())
    }
}
