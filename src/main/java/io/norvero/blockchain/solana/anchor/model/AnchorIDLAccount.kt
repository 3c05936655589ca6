/*
 * Reads and writes the on-chain account that holds an Anchor IDL, laid out as discriminator,
 * authority address, then variable-size data.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.binarycodec.ByteArrayVariableSizeCodec
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address

// Defines the solana on-chain account that is written to when Anchor writes the IDL to a program.

data class AnchorIDLAccount(
    val discriminator: ByteArray,
    val authority: Address,
    val data: ByteArray
) : BinaryCodec<AnchorIDLAccount> by Companion {

    /**
     * Instances delegate their codec methods to this companion, so every value shares one byte
     * layout.
     */
    companion object : BinaryCodec<AnchorIDLAccount> {

        override fun writeTo(writer: BinaryWriter, value: AnchorIDLAccount) {
            // Written raw with no length prefix; readFrom takes exactly ANCHOR_DISCRIMINATOR_SIZE
            // bytes, so any other length will not round-trip.
            writer.writeBytes(value.discriminator)
            writer.writeValue(value.authority)
            writer.writeValue(value = value.data, codec = ByteArrayVariableSizeCodec)
        }

        override fun readFrom(reader: BinaryReader): AnchorIDLAccount {
            // Reads must follow writeTo's field order, because each read consumes bytes from the
            // reader's current position.
            val discriminator = reader.readBytes(size = Discriminator.ANCHOR_DISCRIMINATOR_SIZE)
            val authority = reader.readValue(codec = Address)
            val data = reader.readValue(codec = ByteArrayVariableSizeCodec)
            return AnchorIDLAccount(discriminator = discriminator, authority = authority, data = data)
        }
    }
}
