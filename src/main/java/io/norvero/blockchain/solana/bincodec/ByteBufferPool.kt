/*
 * Pools heap ByteBuffers of one fixed size so they can be reused through ktor's DefaultPool.
 */
package io.norvero.blockchain.solana.bincodec

import io.ktor.utils.io.pool.DefaultPool
import java.nio.ByteBuffer

class ByteBufferPool(
    private val bufferSize: Int,
    poolCapacity: Int,
) : DefaultPool<ByteBuffer>(poolCapacity) {
    override fun produceInstance(): ByteBuffer {
        return ByteBuffer.allocate(bufferSize)
    }

    override fun clearInstance(instance: ByteBuffer): ByteBuffer {
        // clear() resets position and limit but leaves the old bytes in the buffer.
        return instance.clear()
    }
}
