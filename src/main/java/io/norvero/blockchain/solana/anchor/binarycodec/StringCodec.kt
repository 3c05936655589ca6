package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.SolanaCodecs

/**
 * Borsh string: a u32 byte length, then the bytes, the same layout as
 * SolanaCodecs.defaultStringCodec.
 */
object StringCodec : BinaryCodec<String> by SolanaCodecs.defaultStringCodec
