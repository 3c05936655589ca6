/*
 * Provides a length-prefixed codec for strings and for lists, and an unprefixed codec for pairs.
 * The list and pair codecs pass each element to an inner codec through writeValue and readValue,
 * so they can nest, for example as a list of pairs.
 */
package io.norvero.blockchain.solana.bincodec

object SolanaCodecs {

    val defaultStringCodec: BinaryCodec<String> = object : BinaryCodec<String> {
        override fun writeTo(writer: BinaryWriter, value: String) {
            // Kotlin encodes strings as UTF-8, so "é" becomes 2 bytes and gets a prefix of 2, not
            // its character count of 1.
            val bytes = value.toByteArray()
            // The length prefix counts encoded bytes, matching what readFrom consumes
            writer.writeInt32(bytes.size)
            writer.writeBytes(bytes)
        }

        override fun readFrom(reader: BinaryReader): String {
            val length = reader.readInt32()
            val content = reader.readBytes(length)
            return String(content)
        }
    }

    class DefaultArrayCodec<ITEM>(private val codec: BinaryCodec<ITEM>) : BinaryCodec<List<ITEM>> {
        override fun writeTo(writer: BinaryWriter, value: List<ITEM>) {
            writer.writeInt32(value.size)
            value.forEach { writer.writeValue(it, codec) }
        }

        override fun readFrom(reader: BinaryReader): List<ITEM> {
            val length = reader.readInt32()
            // A zero or negative count gives an empty range, so no more bytes are read and an
            // empty list is returned.
            return (0 until length).map { reader.readValue(codec) }
        }
    }

    class DefaultPairCodec<FIRST, SECOND>(
        private val firstCodec: BinaryCodec<FIRST>,
        private val secondCodec: BinaryCodec<SECOND>
    ) : BinaryCodec<Pair<FIRST, SECOND>> {
        /**
         * No length or tag is written, so readFrom must read first and then second in this same
         * order.
         */
        override fun writeTo(writer: BinaryWriter, value: Pair<FIRST, SECOND>) {
            writer.writeValue(value.first, firstCodec)
            writer.writeValue(value.second, secondCodec)
        }

        override fun readFrom(reader: BinaryReader): Pair<FIRST, SECOND> {
            val first = reader.readValue(firstCodec)
            val second = reader.readValue(secondCodec)
            return Pair(first, second)
        }
    }
}
