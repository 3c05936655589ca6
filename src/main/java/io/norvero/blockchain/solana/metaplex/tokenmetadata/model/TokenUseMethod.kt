/*
 * Converts the one-byte use-method tag to and from BURN, MULTIPLE or SINGLE. Each constant
 * forwards reading and writing to the companion, which delegates to one shared BinaryEnumCodec, so
 * either a constant or the companion can serve as the codec.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec

/**
 * Represents a burn, multiple or single use method.
 */
enum class TokenUseMethod(override val value: Byte): BinaryEnum<TokenUseMethod, Byte>, BinaryCodec<TokenUseMethod> {
    BURN(0),
    MULTIPLE(1),
    SINGLE(2);

    /**
     * The receiver constant is ignored; the result depends only on the byte read.
     */
    override fun readFrom(reader: BinaryReader): TokenUseMethod = Companion.readFrom(reader)

    override fun writeTo(writer: BinaryWriter, value: TokenUseMethod) = Companion.writeTo(writer, value)

    companion object: BinaryCodec<TokenUseMethod> {
        // Tags go through ByteCodec, matching each constant's Byte value.
        private val codec = BinaryEnumCodec<TokenUseMethod, Byte>(TokenUseMethod.values(), PrimitiveValueCodec.ByteCodec)

        override fun readFrom(reader: BinaryReader): TokenUseMethod = codec.readFrom(reader)

        override fun writeTo(writer: BinaryWriter, value: TokenUseMethod) = codec.writeTo(writer, value)
    }
}
