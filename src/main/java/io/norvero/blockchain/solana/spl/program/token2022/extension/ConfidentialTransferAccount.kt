/*
 * Keeps a token account's confidential-transfer extension as opaque bytes, and its companion
 * handles both reading and writing them.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class ConfidentialTransferAccount(
    val data: ByteArray
) : Extension(), ExtensionSerializable by Companion {
    companion object : ExtensionSerializable {
        override val id = ExtensionDescriptor.CONFIDENTIAL_TRANSFER_ACCOUNT
        override fun readFrom(reader: BinaryReader): Extension {
            // This consumes every byte left in the reader, so the reader must hold only this
            // extension's data.
            val rawData = reader.readRemainingBytes()
            return ConfidentialTransferAccount(rawData)
        }

        override fun writeTo(writer: BinaryWriter, value: Extension) {
            // Any other Extension subtype makes this cast throw ClassCastException.
            val account = value as ConfidentialTransferAccount
            writer.writeBytes(account.data)
        }
    }
}
