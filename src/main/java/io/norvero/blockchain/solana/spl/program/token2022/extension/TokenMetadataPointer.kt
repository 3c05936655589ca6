/*
 * Metadata pointer extension made of two optional addresses, written one after the other:
 * authority first, then metadata address. In both directions Address.DEFAULT stands for null. Each
 * instance passes its serialization to the companion object.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address

data class TokenMetadataPointer(
    val authority: Address?,
    val metadataAddress: Address?
) : Extension(), ExtensionSerializable by TokenMetadataPointer {
    override val id: ExtensionDescriptor
        get() = ExtensionDescriptor.METADATA_POINTER

    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor
            get() = ExtensionDescriptor.METADATA_POINTER

        // The default address encodes an absent value.
        override fun readFrom(reader: BinaryReader): TokenMetadataPointer = TokenMetadataPointer(
            reader.readValue(Address).takeIf { it != Address.DEFAULT },
            reader.readValue(Address).takeIf { it != Address.DEFAULT }
        )

        /**
         * The write order must match the read order in readFrom. A non-pointer Extension fails the
         * cast with ClassCastException.
         */
        override fun writeTo(writer: BinaryWriter, value: Extension) {
            value as TokenMetadataPointer
            writer.writeValue(value.authority ?: Address.DEFAULT)
            writer.writeValue(value.metadataAddress ?: Address.DEFAULT)
        }
    }
}
