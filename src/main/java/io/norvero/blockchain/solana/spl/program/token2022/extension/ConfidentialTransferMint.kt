/*
 * Keeps a mint's confidential-transfer extension as opaque bytes and ties it to the matching
 * account extension ID.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class ConfidentialTransferMint(
    val data: ByteArray
) : Extension(), ExtensionSerializable by Companion {
    companion object : ExtensionSerializable {
        override val id = ExtensionDescriptor.CONFIDENTIAL_TRANSFER_MINT
        override fun readFrom(reader: BinaryReader): Extension {
            // This takes every byte left, so the reader must be limited to this extension.
            val rawData = reader.readRemainingBytes()
            return ConfidentialTransferMint(rawData)
        }

        /**
         * This names the account-side extension that pairs with this mint extension.
         */
        override val correspondingAccountExtensionID: ExtensionDescriptor
            get() = ExtensionDescriptor.CONFIDENTIAL_TRANSFER_ACCOUNT

        override fun writeTo(writer: BinaryWriter, value: Extension) {
            // The cast throws if the value is not a ConfidentialTransferMint.
            val mint = value as ConfidentialTransferMint
            writer.writeBytes(mint.data)
        }
    }
}
