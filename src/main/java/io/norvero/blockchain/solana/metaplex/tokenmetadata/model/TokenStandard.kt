package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.SingleByteIntCodec

/**
 * Represents the standard of the token.
 */
enum class TokenStandard(override val value: Int): BinaryEnum<TokenStandard, Int>, BinaryCodec<TokenStandard> {
    /**
     * The numeric values are the on-chain discriminants, so entries must not be renumbered or
     * reordered.
     */
    NON_FUNGIBLE(0),
    FUNGIBLE_ASSET(1),
    FUNGIBLE(2),
    NON_FUNGIBLE_EDITION(3),
    PROGRAMMABLE_NON_FUNGIBLE(4),
    PROGRAMMABLE_NON_FUNGIBLE_EDITION(5);

    /**
     * Each constant also acts as a codec by delegating to the companion, so any entry can be
     * passed where a codec is expected.
     */
    override fun readFrom(reader: BinaryReader): TokenStandard = Companion.readFrom(reader)

    override fun writeTo(writer: BinaryWriter, value: TokenStandard) = Companion.writeTo(writer, value)

    companion object: BinaryCodec<TokenStandard> {
        // A Borsh enum tag is one byte, so discriminants are read and written through
        // SingleByteIntCodec, although the value type is Int.
        private val codec = BinaryEnumCodec<TokenStandard, Int>(TokenStandard.values(), SingleByteIntCodec)

        override fun readFrom(reader: BinaryReader): TokenStandard = codec.readFrom(reader)

        override fun writeTo(writer: BinaryWriter, value: TokenStandard) = codec.writeTo(writer, value)
    }
}
