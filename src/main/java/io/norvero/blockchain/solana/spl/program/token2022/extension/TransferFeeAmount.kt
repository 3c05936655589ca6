/*
 * Transfer fee extension that holds only the withheld amount, stored as one signed 64-bit integer.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class TransferFeeAmount(
    val withheldAmount: Long
) : Extension(), ExtensionSerializable by TransferFeeAmount {
    override val id: ExtensionDescriptor
        get() = ExtensionDescriptor.TRANSFER_FEE_AMOUNT

    companion object : ExtensionSerializable {
        /**
         * A stored value rather than a getter, but it holds the same descriptor the instance
         * reports.
         */
        override val id = ExtensionDescriptor.TRANSFER_FEE_AMOUNT

        override fun readFrom(reader: BinaryReader): Extension =
            TransferFeeAmount(reader.readInt64())

        /**
         * Writes the single value that readFrom reads back with readInt64; a non-matching
         * Extension fails the cast.
         */
        override fun writeTo(writer: BinaryWriter, rawValue: Extension) {
            val value = rawValue as TransferFeeAmount
            writer.writeInt64(value.withheldAmount)
        }
    }
}
