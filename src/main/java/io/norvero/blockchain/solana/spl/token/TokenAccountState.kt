/*
 * Lists the token account states with their one-byte wire values, and both the enum and each
 * constant delegate encoding and decoding to a companion byte-based enum codec.
 */
package io.norvero.blockchain.solana.spl.token

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec

enum class TokenAccountState(override val value: Byte) : BinaryEnum<TokenAccountState, Byte>,
    BinaryCodec<TokenAccountState> by Companion {
    UNINITIALIZED(0),
    INITIALIZED(1),
    FROZEN(2);

    companion object : BinaryCodec<TokenAccountState> by BinaryEnumCodec(
        values(),
        PrimitiveValueCodec.ByteCodec,
    )
}
