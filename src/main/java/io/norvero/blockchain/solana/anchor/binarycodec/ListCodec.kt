package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.SolanaCodecs

/**
 * Borsh vector: a u32 element count, then each element, the same layout as
 * SolanaCodecs.DefaultArrayCodec.
 */
class ListCodec<T>(valueCodec: BinaryCodec<T>) :
    BinaryCodec<List<T>> by SolanaCodecs.DefaultArrayCodec(valueCodec)
