/*
 * Decompresses zstd bytes into a buffer borrowed from a shared pool, then copies out only the
 * written prefix, so the buffer can be returned and reused.
 */
package io.norvero.blockchain.solana.util

import io.airlift.compress.zstd.ZstdDecompressor
import io.norvero.blockchain.solana.bincodec.ByteBufferPool
import io.ktor.utils.io.pool.useInstance
import java.nio.ByteBuffer

private const val MAX_BUFFER_SIZE = 20971520

private const val DEFAULT_POOL_SIZE = 32

/**
 * Shared default pool built from the constants above; decompressZlib also uses it as its default.
 */
public val DEFAULT_BUFFER_POOL: ByteBufferPool = ByteBufferPool(MAX_BUFFER_SIZE, DEFAULT_POOL_SIZE)

public fun decompressZstd(
    src: ByteArray,
    pool: ByteBufferPool = DEFAULT_BUFFER_POOL,
): ByteArray {
    val inputBuffer = ByteBuffer.wrap(src)
    return pool.useInstance { outputBuffer ->
        ZstdDecompressor().decompress(inputBuffer, outputBuffer)
        outputBuffer.array().copyOf(outputBuffer.position())
    }
}
