/*
 * Derives and serializes the 8-byte Anchor discriminators for accounts, instructions and events.
 * Each getter returns a provided discriminator unchanged. Otherwise it hashes a prefix plus the
 * identifier's canonical name with SHA-256 and keeps the first eight bytes. The companion is the
 * binary codec, and every instance delegates to it, so reads and writes go through one place.
 * Equality and hashing go by byte content.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import org.bitcoinj.core.Sha256Hash

class Discriminator(val value: ByteArray) : BinaryCodec<Discriminator> by Discriminator {
    companion object : BinaryCodec<Discriminator> {
        const val ANCHOR_DISCRIMINATOR_SIZE = 8

        private fun getDiscriminator(src: String): Discriminator {
            val bytes = src.toByteArray(Charsets.UTF_8)
            val hash = Sha256Hash.hash(bytes)
            // SHA-256 yields 32 bytes, of which indices 0 through 7 are kept.
            return Discriminator(hash.sliceArray(0 until ANCHOR_DISCRIMINATOR_SIZE))
        }

        fun getAccountDiscriminator(
            identifier: Identifier,
            providedDiscriminator: Discriminator?
        ): Discriminator {
            // A provided value is returned as is, and its length is checked only when it is
            // written.
            if (providedDiscriminator != null) return providedDiscriminator

            val src = "account:${identifier.canonical}"
            return getDiscriminator(src)
        }

        fun getInstructionDiscriminator(
            identifier: Identifier,
            providedDiscriminator: Discriminator?
        ): Discriminator {
            if (providedDiscriminator != null) return providedDiscriminator

            // Instructions use the prefix global, so the canonical name foo hashes the text
            // global:foo.
            val src = "global:${identifier.canonical}"
            return getDiscriminator(src)
        }

        fun getEventDiscriminator(
            identifier: Identifier,
            providedDiscriminator: Discriminator?
        ): Discriminator {
            if (providedDiscriminator != null) return providedDiscriminator

            val src = "event:${identifier.canonical}"
            return getDiscriminator(src)
        }

        override fun readFrom(reader: BinaryReader) =
            Discriminator(reader.readBytes(ANCHOR_DISCRIMINATOR_SIZE))

        override fun writeTo(writer: BinaryWriter, value: Discriminator) {
            // The constructor accepts any length, so this guard keeps written data in step with
            // readFrom, which always consumes exactly eight bytes.
            require(value.value.size == ANCHOR_DISCRIMINATOR_SIZE) {
                "Invalid anchor discriminator size, expected $ANCHOR_DISCRIMINATOR_SIZE, got ${value.value.size}"
            }

            writer.writeBytes(value.value)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Compared by content because ByteArray equality is by reference.
        val otherDiscriminator = (other as? Discriminator) ?: return false

        return value.contentEquals(otherDiscriminator.value)
    }

    override fun hashCode() = value.contentHashCode()

    override fun toString() = "[${value.joinToString(",")}]"

    fun toKotlinSource() =
        "Discriminator(byteArrayOf(${value.joinToString(", ")}))"
}
