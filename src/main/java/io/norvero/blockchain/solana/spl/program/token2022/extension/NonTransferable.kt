/*
 * A mint extension with no payload. readFrom returns a fresh instance without reading any bytes,
 * and writeTo writes no bytes. The instance forwards every member to its companion, which
 * ExtensionTLVCodec finds by reflection and keys under NON_TRANSFERABLE.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class NonTransferable : Extension(), ExtensionSerializable {
    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor = ExtensionDescriptor.NON_TRANSFERABLE

        /**
         * Links this mint flag to the account-side NON_TRANSFERABLE_ACCOUNT descriptor.
         */
        override val correspondingAccountExtensionID: ExtensionDescriptor
            get() = ExtensionDescriptor.NON_TRANSFERABLE_ACCOUNT

        override fun readFrom(reader: BinaryReader): Extension {
            return NonTransferable()
        }

        override fun writeTo(writer: BinaryWriter, value: Extension) {
        }
    }

    override val id = Companion.id

    override val correspondingAccountExtensionID: ExtensionDescriptor?
        get() = Companion.correspondingAccountExtensionID

    override fun readFrom(reader: BinaryReader) = Companion.readFrom(reader)

    override fun writeTo(writer: BinaryWriter, value: Extension) = Companion.writeTo(writer, value)
}
