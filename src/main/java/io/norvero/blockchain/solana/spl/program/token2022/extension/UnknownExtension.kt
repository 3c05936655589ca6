/*
 * Carries the raw bytes of an unrecognized extension, reporting a shared placeholder descriptor as
 * its id while keeping the real type number in originalID.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class UnknownExtension(
    val originalID: Int,
    val data: ByteArray
) : Extension(), ExtensionSerializable by Companion {
    override val id: ExtensionDescriptor get() = Companion.descriptor

    companion object : ExtensionSerializable {
        private val descriptor: ExtensionDescriptor = ExtensionDescriptor.UNKNOWN_EXTENSION_PLACEHOLDER

        override val id: ExtensionDescriptor get() = descriptor

        /**
         * Always throws, so instances are built directly rather than read.
         */
        override fun readFrom(reader: BinaryReader): Extension = throw Exception("Not meant to be called")

        override fun writeTo(writer: BinaryWriter, value: Extension) {
            value as UnknownExtension
            // Only the data bytes are written; originalID is not.
            writer.writeBytes(value.data)
        }
    }
}
