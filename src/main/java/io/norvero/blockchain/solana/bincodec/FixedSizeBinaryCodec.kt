/*
 * Codec whose encoding takes a known number of bytes, size, so that callers can pad an absent
 * value.
 */
package io.norvero.blockchain.solana.bincodec

interface FixedSizeBinaryCodec<T> : BinaryCodec<T> {
    val size: Int
}
