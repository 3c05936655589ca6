/*
 * Holds a mint address with a verified flag and converts it to and from a binary stream through a
 * codec in the companion object, which every instance delegates to.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.BooleanCodec

data class TokenCollection(
    val mint: Address,
    val verified: Boolean,
) : BinaryCodec<TokenCollection> by Companion {
    companion object : BinaryCodec<TokenCollection> {
        // The serialized layout stores the verified flag before the mint.
        override fun readFrom(reader: BinaryReader): TokenCollection = TokenCollection(
            verified = reader.readValue(BooleanCodec),
            mint = reader.readValue(Address),
        )

        /**
         * Writes the fields in the same order readFrom reads them, flag then mint, so the bytes
         * decode back to an equal value.
         */
        override fun writeTo(writer: BinaryWriter, value: TokenCollection) {
            writer.writeValue(value.verified, BooleanCodec)
            writer.writeValue(value.mint)
        }
    }
}
