/*
 * Encodes and decodes the transfer-hook account extension, a single boolean, with the companion
 * acting as the codec each instance delegates to.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class TransferHookAccount(
    val transfering: Boolean
): Extension(), ExtensionSerializable by Companion {

    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor = ExtensionDescriptor.TRANSFER_HOOK_ACCOUNT

        override fun readFrom(reader: BinaryReader): Extension {
            val transfering = reader.readBoolean()
            return TransferHookAccount(transfering)
        }

        /**
         * The cast throws ClassCastException if a different Extension subtype is passed in.
         */
        override fun writeTo(writer: BinaryWriter, value: Extension) = with(value as TransferHookAccount) {
            writer.writeBoolean(transfering)
        }
    }

    /**
     * Each instance reports the companion's TRANSFER_HOOK_ACCOUNT descriptor.
     */
    override val id: ExtensionDescriptor = Companion.id

}
