/*
 * The account-side counterpart of NonTransferable, also with no payload. readFrom returns a new
 * instance without consuming bytes, and writeTo writes nothing. It keeps the null default for
 * correspondingAccountExtensionID.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

class NonTransferableAccount : Extension(), ExtensionSerializable  {
    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor = ExtensionDescriptor.NON_TRANSFERABLE_ACCOUNT

        override fun readFrom(reader: BinaryReader): Extension {
            return NonTransferableAccount()
        }

        override fun writeTo(writer: BinaryWriter, value: Extension) {
        }
    }

    override val id = Companion.id

    override fun readFrom(reader: BinaryReader) = Companion.readFrom(reader)

    override fun writeTo(writer: BinaryWriter, value: Extension) = Companion.writeTo(writer, value)
}
