/*
 * Token metadata held as a mint extension, with the binary reading and writing done by the
 * companion object. The class hands ExtensionSerializable to that companion, so an instance and
 * its companion share one readFrom and writeTo. Fields go on the wire in this order: update
 * authority, mint, name, symbol, uri, then the extra key/value pairs. The constructor lists them
 * in a different order, so both methods rely on named arguments and explicit steps to keep that
 * order.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.SolanaCodecs.DefaultArrayCodec
import io.norvero.blockchain.solana.bincodec.SolanaCodecs.DefaultPairCodec
import io.norvero.blockchain.solana.bincodec.SolanaCodecs.defaultStringCodec
import io.norvero.blockchain.solana.core.Address

data class Token2022Metadata(
    val mint: Address,
    val updateAuthority: Address?,
    val symbol: String,
    val name: String,
    val uri: String,
    val additionalMetadata: List<Pair<String, String>>
) : Extension(), ExtensionSerializable by Token2022Metadata {
    override val id: ExtensionDescriptor
        get() = ExtensionDescriptor.TOKEN_METADATA

    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor
            get() = ExtensionDescriptor.TOKEN_METADATA

        /**
         * The extra metadata is an array of pairs, and both the key and the value of each pair use
         * defaultStringCodec.
         */
        private val METADATA_CODEC = DefaultArrayCodec(
            DefaultPairCodec(defaultStringCodec, defaultStringCodec),
        )

        // An all-zero address stands for a missing update authority.
        private val UPDATE_AUTHORITY_SENTINEL = Address(ByteArray(Address.PUBLIC_KEY_LENGTH))

        /**
         * Kotlin evaluates named arguments in the order they are written, so the reads follow the
         * wire order even though the constructor declares mint first.
         */
        override fun readFrom(reader: BinaryReader): Token2022Metadata = Token2022Metadata(
            updateAuthority = reader.readValue(Address)
                .let { if (it != UPDATE_AUTHORITY_SENTINEL) it else null },
            mint = reader.readValue(Address),
            name = reader.readValue(defaultStringCodec),
            symbol = reader.readValue(defaultStringCodec),
            uri = reader.readValue(defaultStringCodec),
            additionalMetadata = reader.readValue(METADATA_CODEC)
        )

        override fun writeTo(writer: BinaryWriter, value: Extension) {
            // Any other Extension subtype throws ClassCastException here; after the check, value
            // is smart-cast for the writes below.
            value as Token2022Metadata
            // A null authority is written as the sentinel, which readFrom turns back into null.
            writer.writeValue(value.updateAuthority ?: UPDATE_AUTHORITY_SENTINEL)
            writer.writeValue(value.mint)
            writer.writeValue(value.name, defaultStringCodec)
            writer.writeValue(value.symbol, defaultStringCodec)
            writer.writeValue(value.uri, defaultStringCodec)
            writer.writeValue(value.additionalMetadata, METADATA_CODEC)
        }
    }
}
