/*
 * Serializes TokenUses as a TokenUseMethod value then two 64-bit integers; instances delegate
 * BinaryCodec to the companion, which holds the actual codec.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

data class TokenUses(
    val useMethod: TokenUseMethod,
    val total: Long,
    val remaining: Long,
) : BinaryCodec<TokenUses> by TokenUses {

    companion object : BinaryCodec<TokenUses> {
        override fun readFrom(reader: BinaryReader): TokenUses {
            // On the wire remaining precedes total, unlike the constructor; named arguments keep
            // each read on its field, and writeTo must match.
            return TokenUses(
                useMethod = reader.readValue(TokenUseMethod),
                remaining = reader.readInt64(),
                total = reader.readInt64(),
            )
        }

        override fun writeTo(writer: BinaryWriter, value: TokenUses) {
            writer.writeValue(value.useMethod)
            writer.writeInt64(value.remaining)
            writer.writeInt64(value.total)
        }
    }
}
