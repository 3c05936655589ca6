/*
 * Holds a creator address, a verified flag and a share, and converts them to and from a binary
 * stream via the companion codec that each instance delegates to; fields are encoded in
 * declaration order.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.BooleanCodec

data class TokenCreator(
    val address: Address,
    val verified: Boolean,
    val share: Int,
) : BinaryCodec<TokenCreator> by Companion {
    companion object : BinaryCodec<TokenCreator> {
        override fun readFrom(reader: BinaryReader): TokenCreator = TokenCreator(
            address = reader.readValue(Address),
            verified = reader.readValue(BooleanCodec),
            share = reader.readByte().toInt(),
        )

        /**
         * Mirrors the order readFrom reads in; toByte keeps only the low eight bits of share, so
         * 300 is written as 44.
         */
        override fun writeTo(writer: BinaryWriter, value: TokenCreator) {
            writer.writeValue(value.address)
            writer.writeValue(value.verified, BooleanCodec)
            writer.writeByte(value.share.toByte())
        }
    }
}
