/*
 * Encodes and decodes the transfer-hook mint extension as two addresses, authority then hook
 * program, with the companion as the codec every instance delegates to. Neither address is
 * nullable, so a value read as Address.DEFAULT is kept as is.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address

data class TransferHook(
    val authority: Address,
    val hookProgramID: Address
): Extension(), ExtensionSerializable by Companion {

    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor = ExtensionDescriptor.TRANSFER_HOOK

        /**
         * Links this mint extension to the TRANSFER_HOOK_ACCOUNT account extension.
         */
        override val correspondingAccountExtensionID: ExtensionDescriptor = ExtensionDescriptor.TRANSFER_HOOK_ACCOUNT

        override fun readFrom(reader: BinaryReader): Extension {
            val authority = reader.readValue(Address)
            val hookProgramID = reader.readValue(Address)
            return TransferHook(authority, hookProgramID)
        }

        /**
         * Writes in the order readFrom reads, and the cast throws if another Extension type is
         * passed.
         */
        override fun writeTo(writer: BinaryWriter, value: Extension) = with(value as TransferHook) {
            writer.writeValue(authority)
            writer.writeValue(hookProgramID)
        }

    }

    override val id: ExtensionDescriptor = Companion.id
}
