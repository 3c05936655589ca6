/*
 * Encodes and decodes the transfer-fee mint extension, with the companion acting as the codec that
 * every instance delegates to. readFrom and writeTo handle the same fields in the same order: two
 * authorities, the withheld amount, then the older and newer TransferFee records. A change to one
 * method must be mirrored in the other. An authority stored as Address.DEFAULT is read back as
 * null.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address

data class TransferFeeConfig(
    val configAuthority: Address?,
    val withdrawAuthority: Address?,
    val withheldAmount: ULong,
    val olderTransferFee: TransferFee,
    val newerTransferFee: TransferFee
): Extension(), ExtensionSerializable by Companion {

    companion object : ExtensionSerializable {
        override val id: ExtensionDescriptor = ExtensionDescriptor.TRANSFER_FEE_CONFIG

        /**
         * Pairs this mint extension with the TRANSFER_FEE_AMOUNT account extension.
         */
        override val correspondingAccountExtensionID: ExtensionDescriptor = ExtensionDescriptor.TRANSFER_FEE_AMOUNT

        override fun readFrom(reader: BinaryReader): Extension {
            return TransferFeeConfig(
                reader.readValue(Address)
                    .takeIf { it != Address.DEFAULT },
                reader.readValue(Address)
                    .takeIf { it != Address.DEFAULT },
                reader.readUInt64(),
                reader.readValue(TransferFee),
                reader.readValue(TransferFee),
            )
        }

        override fun writeTo(writer: BinaryWriter, value: Extension) = with(value as TransferFeeConfig) {
            // Null is written as Address.DEFAULT so each authority slot is always filled and the
            // later fields keep their positions.
            writer.writeValue(configAuthority ?: Address.DEFAULT)
            writer.writeValue(withdrawAuthority ?: Address.DEFAULT)
            writer.writeUInt64(withheldAmount)
            writer.writeValue(olderTransferFee)
            writer.writeValue(newerTransferFee)
        }

    }

    /**
     * Encoded as two unsigned 64-bit values followed by a 16-bit fee in basis points, so 50 means
     * 0.5 percent of the transferred amount.
     */
    data class TransferFee(
        val epoch: ULong,
        val maximumFee: ULong,
        val feeBasisPoints: Int
    ): BinaryCodec<TransferFee> by Companion {
        companion object : BinaryCodec<TransferFee> {
            override fun readFrom(reader: BinaryReader): TransferFee {
                return TransferFee(
                    reader.readUInt64(),
                    reader.readUInt64(),
                    reader.readUInt16(),
                )
            }

            override fun writeTo(writer: BinaryWriter, value: TransferFee) = with(value) {
                writer.writeUInt64(value.epoch)
                writer.writeUInt64(value.maximumFee)
                writer.writeInt16(value.feeBasisPoints)
            }
        }

    }

    /**
     * Each instance reports the companion's TRANSFER_FEE_CONFIG descriptor.
     */
    override val id: ExtensionDescriptor = Companion.id
}
