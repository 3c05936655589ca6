/*
 * Inflates zlib-compressed bytes into a pooled buffer and returns a copy of just the bytes
 * written.
 */
package io.norvero.blockchain.solana.util

import io.norvero.blockchain.solana.bincodec.ByteBufferPool
import io.ktor.utils.io.pool.useInstance
import java.util.zip.Inflater

public fun decompressZlib(
    src: ByteArray,
    pool: ByteBufferPool = DEFAULT_BUFFER_POOL,
): ByteArray {
    val inflater = Inflater()
    inflater.setInput(src)
    try {
        return pool.useInstance { outputBuffer ->
            inflater.inflate(outputBuffer)
            outputBuffer.array().copyOf(outputBuffer.position())
        }
    } finally {
        // Releases the Inflater's native resources whether inflation succeeds or throws.
        inflater.end()
    }
}
