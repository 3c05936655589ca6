/*
 * Encodes and decodes a record holding an 8-byte instruction discriminator, 4-byte length and
 * count fields, then count fixed-size account entries. Both the record and each entry delegate
 * their codec to their companion, so reading and writing follow the same field order.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class TransferHookExtraMeta(
	val instructionDiscriminator: Long,
	val length: Int,
	val count: Int,
	val extraAccounts: List<ExtraAccountMeta>
) : BinaryCodec<TransferHookExtraMeta> by Companion {
    data class ExtraAccountMeta(
        val discriminator: Int,
        val addressConfig: ByteArray,
        val isSigner: Boolean,
        val isWritable: Boolean
    ) : BinaryCodec<ExtraAccountMeta> by Companion {
        /**
         * Compares addressConfig by content, because a data class would compare the ByteArray by
         * reference; hashCode uses contentHashCode so equal entries hash alike.
         */
        override fun equals(other: Any?): Boolean {
		    if (other !is ExtraAccountMeta) return false

		    return discriminator == other.discriminator
				    && addressConfig.contentEquals(other.addressConfig)
				    && isSigner == other.isSigner
				    && isWritable == other.isWritable
	    }

        override fun hashCode(): Int {
            var result = discriminator.hashCode()
            result = 31 * result + addressConfig.contentHashCode()
            result = 31 * result + isSigner.hashCode()
            result = 31 * result + isWritable.hashCode()
            return result
        }

	    companion object : BinaryCodec<ExtraAccountMeta> {
            /**
             * Bytes per entry are 1 discriminator, 32 address bytes and two flag bytes, so 1 + 32
             * + 1 + 1 = 35; this holds only when addressConfig is exactly 32 bytes.
             */
            const val SIZE = 35

            override fun readFrom(reader: BinaryReader) = ExtraAccountMeta(
                    reader.readUByte().toInt(),
                    reader.readBytes(32),
                    reader.readBoolean(),
                    reader.readBoolean()
            )

            override fun writeTo(writer: BinaryWriter, value: ExtraAccountMeta) {
                // toUByte keeps only the low 8 bits, so a discriminator above 255 is written
                // truncated.
                writer.writeUByte(value.discriminator.toUByte())
                writer.writeBytes(value.addressConfig)
                writer.writeBoolean(value.isSigner)
                writer.writeBoolean(value.isWritable)
            }
	    }
    }

    companion object : BinaryCodec<TransferHookExtraMeta> {
        override fun readFrom(reader: BinaryReader): TransferHookExtraMeta {
            val instructionDiscriminator = reader.readInt64()
            val length = reader.readInt32()
            val count = reader.readInt32()
            // A count of zero or less gives an empty range, so no entries are read; a count of 2
            // makes the record 16 + 2 × 35 = 86 bytes.
            val extraAccounts = (0..<count).map {
                reader.readValue(ExtraAccountMeta)
            }

            return TransferHookExtraMeta(instructionDiscriminator, length, count, extraAccounts)
        }

        override fun writeTo(writer: BinaryWriter, value: TransferHookExtraMeta) {
            writer.writeInt64(value.instructionDiscriminator)
            // count is written as stored, not taken from extraAccounts.size, so the builder must
            // keep the two equal for the list to read back.
            writer.writeInt32(value.length)
            writer.writeInt32(value.count)
            value.extraAccounts.forEach { writer.writeValue(it) }
        }
    }
}
