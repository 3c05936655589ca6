package io.norvero.blockchain.solana.bincodec

import java.lang.System.arraycopy
import kotlin.math.max

class BinaryWriter() {
    /**
     * Number of bytes written to buffer
     */
    private var size = 0
    /**
     * Current buffer to write to
     */
    private var buffer = ByteArray(32)
    /**
     * Scratch buffer for writing multi-byte primitive values
     */
    private val scratch = ByteArray(16)
    /**
     * Position in buffer being written at
     */
    var position = 0
        private set

    /**
     * Write a signed byte to the buffer
     *
     * @param value - byte to write
     */
    fun writeByte(value: Byte) =
        withWrite(Byte.SIZE_BYTES) {
            serializeByte(value)
            writeScratch(position, Byte.SIZE_BYTES)
        }

    /**
     * Encode a signed byte to the buffer. Grows the buffer if needed.
     *
     * @param value - byte to encode
     * @param offset - position at which to encode the byte
     */
    fun encodeByteAt(value: Byte, offset: Int) {
        withBoundsCheck(offset, Byte.SIZE_BYTES) {
            serializeByte(value)
            writeScratch(offset, Byte.SIZE_BYTES)
        }
    }

    /**
     * Write an unsigned byte to the buffer
     *
     * @param value - unsigned byte to write
     */
    fun writeUByte(value: UByte) =
        withWrite(UByte.SIZE_BYTES) {
            serializeUByte(value)
            writeScratch(position, UByte.SIZE_BYTES)
        }

    /**
     * Encode an unsigned byte to the buffer. Grows the buffer if needed.
     *
     * @param value - unsigned byte to encode
     * @param offset - position at which to encode the byte
     */
    fun encodeUByteAt(value: UByte, offset: Int) {
        withBoundsCheck(offset, UByte.SIZE_BYTES) {
            serializeUByte(value)
            writeScratch(offset, UByte.SIZE_BYTES)
        }
    }

    /**
     * Write a signed 16-bit integer to the buffer
     *
     * @param value - 16-bit integer to write
     */
    fun writeInt16(value: Int) =
        withWrite(Short.SIZE_BYTES) {
            serializeInt16(value)
            writeScratch(position, Short.SIZE_BYTES)
        }

    /**
     * Encode a signed 16-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - 16-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeInt16At(value: Int, offset: Int) {
        withBoundsCheck(offset, Short.SIZE_BYTES) {
            serializeInt16(value)
            writeScratch(offset, Short.SIZE_BYTES)
        }
    }

    /**
     * Write an unsigned 16-bit integer to the buffer
     *
     * @param value - unsigned 16-bit integer to write
     */
    fun writeUInt16(value: Int) =
        withWrite(Short.SIZE_BYTES) {
            serializeUInt16(value)
            writeScratch(position, Short.SIZE_BYTES)
        }

    /**
     * Encode an unsigned 16-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - unsigned 16-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeUInt16(value: Int, offset: Int) {
        withBoundsCheck(offset, Short.SIZE_BYTES) {
            serializeUInt16(value)
            writeScratch(offset, Short.SIZE_BYTES)
        }
    }

    /**
     * Write a signed 32-bit integer to the buffer
     *
     * @param value - 32-bit integer to write
     */
    fun writeInt32(value: Int) =
        withWrite(Int.SIZE_BYTES) {
            serializeInt32(value)
            writeScratch(position, Int.SIZE_BYTES)
        }

    /**
     * Encode a signed 32-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - 32-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeInt32At(value: Int, offset: Int) {
        withBoundsCheck(offset, Int.SIZE_BYTES) {
            serializeInt32(value)
            writeScratch(offset, Int.SIZE_BYTES)
        }
    }

    /**
     * Write an unsigned 32-bit integer to the buffer
     *
     * @param value - unsigned 32-bit integer to write
     */
    fun writeUInt32(value: UInt) =
        withWrite(UInt.SIZE_BYTES) {
            serializeUInt32(value)
            writeScratch(position, UInt.SIZE_BYTES)
        }

    /**
     * Encode an unsigned 32-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - unsigned 32-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeUInt32At(value: UInt, offset: Int) {
        withBoundsCheck(offset, UInt.SIZE_BYTES) {
            serializeUInt32(value)
            writeScratch(offset, UInt.SIZE_BYTES)
        }
    }

    /**
     * Write a signed 64-bit integer to the buffer
     *
     * @param value - 64-bit integer to write
     */
    fun writeInt64(value: Long) =
        withWrite(Long.SIZE_BYTES) {
            serializeInt64(value)
            writeScratch(position, Long.SIZE_BYTES)
        }

    /**
     * Encode a signed 64-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - 64-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeInt64At(value: Long, offset: Int) {
        withBoundsCheck(offset, Long.SIZE_BYTES) {
            serializeInt64(value)
            writeScratch(offset, Long.SIZE_BYTES)
        }
    }

    /**
     * Write an unsigned 64-bit integer to the buffer
     *
     * @param value - unsigned 64-bit integer to write
     */
    fun writeUInt64(value: ULong) =
        withWrite(ULong.SIZE_BYTES) {
            serializeUInt64(value)
            writeScratch(position, ULong.SIZE_BYTES)
        }

    /**
     * Encode an unsigned 64-bit integer to the buffer. Grows the buffer if needed.
     *
     * @param value - unsigned 64-bit integer to encode
     * @param offset - position at which to encode the integer
     */
    fun encodeUInt64At(value: ULong, offset: Int) {
        withBoundsCheck(offset, ULong.SIZE_BYTES) {
            serializeUInt64(value)
            writeScratch(offset, ULong.SIZE_BYTES)
        }
    }

    /**
     * Write a 32-bit float to the buffer
     *
     * @param value - 32-bit float to write
     */
    fun writeFloat(value: Float) {
        // The raw IEEE-754 bits are stored, so NaN payloads are kept exactly as they are and 1.0f
        // is written as 00 00 80 3F.
        val intVal = value.toRawBits()
        writeInt32(intVal)
    }

    /**
     * Encode a 32-bit float to the buffer. Grows the buffer if needed.
     *
     * @param value - 32-bit float to encode
     * @param offset - position at which to encode the float
     */
    fun encodeFloatAt(value: Float, offset: Int) {
        val intVal = value.toRawBits()
        encodeInt32At(intVal, offset)
    }

    /**
     * Write a 64-bit double to the buffer
     *
     * @param value - 64-bit double to write
     */
    fun writeDouble(value: Double) {
        val longVal = value.toRawBits()
        writeInt64(longVal)
    }

    /**
     * Encode a 64-bit double to the buffer. Grows the buffer if needed.
     *
     * @param value - 64-bit double to encode
     * @param offset - position at which to encode the double
     */
    fun encodeDoubleAt(value: Double, offset: Int) {
        val longVal = value.toRawBits()
        encodeInt64At(longVal, offset)
    }

    /**
     * Write a boolean to the buffer
     *
     * @param value - boolean to write
     */
    fun writeBoolean(value: Boolean) {
        // A boolean is stored as exactly one byte, 1 for true and 0 for false.
        val byte = if (value) 1 else 0
        writeByte(byte.toByte())
    }

    /**
     * Encode a boolean to the buffer. Grows the buffer if needed.
     *
     * @param value - boolean to encode
     * @param offset - position at which to encode the boolean
     */
    fun encodeBooleanAt(value: Boolean, offset: Int) {
        val byte = if (value) 1 else 0
        encodeByteAt(byte.toByte(), offset)
    }

    /**
     * Write a byte array to the buffer
     *
     * @param value - byte array to write
     * @param offset - position in `value` to start copying from
     * @param len - number of bytes to copy
     */
    fun writeBytes(value: ByteArray, offset: Int = 0, len: Int = value.size) =
        withWrite(len) {
            // Bytes are copied from `value[offset until offset + len]`. The writer's position, not
            // `offset`, decides where they are placed in the buffer.
            arraycopy(value, offset, buffer, position, len)
        }

    /**
     * Encode a byte array to the buffer. Grows the buffer if needed.
     *
     * @param value - byte array to encode
     * @param bufferOffset - position at which to encode the bytes
     * @param sourceOffset - position in `value` to start copying from
     * @param sourceLen - number of bytes to copy
     */
    fun encodeBytesAt(value: ByteArray, bufferOffset: Int, sourceOffset: Int = 0, sourceLen: Int = value.size) =
        withBoundsCheck(bufferOffset, sourceLen) {
            arraycopy(value, sourceOffset, buffer, bufferOffset, sourceLen)
        }

    /**
     * Write a binary object to the buffer
     *
     * @param T - generic type of object to write
     * @param value - object to write
     * @param codec - codec for serializing and deserializing
     */
    fun <T> writeValue(value: T, codec: BinaryCodec<T>) =
        codec.writeTo(this, value)

    /**
     * Encode a binary object to the buffer, moving the position to `offset` first.
     *
     * @param T - generic type of object to encode
     * @param value - binary object to encode
     * @param codec - codec for serializing and deserializing
     * @param offset - position at which to encode the object
     */
    fun <T> encodeValueAt(value: T, offset: Int, codec: BinaryCodec<T>) {
        // Unlike the other `...At` methods, this one moves the writer's position. After the call,
        // the position sits at the end of the encoded object, not where it was before.
        seekTo(offset)
        codec.writeTo(this, value)
    }

    /**
     * Write a binary object to the buffer
     *
     * @param T - generic type of object to write that implements BinaryCodec
     * @param value - object to write
     */
    fun <T: BinaryCodec<T>> writeValue(value: T) =
        value.writeTo(this, value)

    /**
     * Encode a binary object to the buffer, moving the position to `offset` first.
     *
     * @param T - generic type of object to encode that implements BinaryCodec
     * @param value - binary object to encode
     * @param offset - position at which to encode the object
     */
    fun <T: BinaryCodec<T>> encodeValueAt(value: T, offset: Int) {
        seekTo(offset)
        value.writeTo(this, value)
    }

    /**
     * Fill buffer with `count` number of `value` initializing the buffer if needed
     *
     * @param value - value to fill buffer with
     * @param count - count of times to write the fill value
     */
    fun fill(value: Byte, count: Int) =
        withWrite(count) {
            // Only the first min(16, count) scratch bytes are filled, and each chunk copies no
            // more than that, so stale scratch bytes left by an earlier serialize call never reach
            // the buffer.
            val fillSize = Integer.min(scratch.size, count)
            for (i in 0 until fillSize) {
                scratch[i] = value
            }
            var index = position
            var remaining = count
            while (remaining > 0) {
                // Each pass writes at most one scratch chunk of 16 bytes and the final chunk is
                // trimmed to `remaining`, so `count` = 20 writes 16 bytes and then 4. Stepping
                // `remaining` and `index` by the full scratch size is harmless here because the
                // loop ends once `remaining` drops to zero or below.
                writeScratch(index, Integer.min(remaining, scratch.size))
                remaining -= scratch.size
                index += scratch.size
            }
        }

    /**
     * Fill buffer until `targetPosition` with `value`. Throws error if targetPosition already
     * filled past.
     *
     * @param value - value to fill buffer with
     * @param targetPosition - position to fill buffer until
     */
    fun fillTo(value: Byte, targetPosition: Int) {
        // Filling exactly up to the current position writes nothing.
        if (targetPosition < position)
            throw Exception("Buffer already filled past `targetPosition`")
        val amount = targetPosition - position
        fill(value, amount)
    }

    /**
     * Fill `count` bytes of the buffer starting at `offset` with `value`, growing the buffer if needed.
     *
     * @param value - value to fill buffer with
     * @param count - number of bytes to fill
     * @param offset - position at which to start overwriting the buffer
     */
    fun fillAt(value: Byte, count: Int, offset: Int) {
        withBoundsCheck(offset, count) {
            // This follows the same chunking as `fill`, but the whole range is overwritten at
            // `offset`. The position stays where it was, while `size` still grows to cover offset
            // + count.
            val fillSize = Integer.min(scratch.size, count)
            for (i in 0 until fillSize) {
                scratch[i] = value
            }
            var index = offset
            var remaining = count
            while (remaining > 0) {
                val size = Integer.min(remaining, scratch.size)
                writeScratch(index, size)
                remaining -= size
                index += size
            }
        }
    }

    /**
     * Set the position of the writer to `offset`
     *
     * @param offset - position to set to
     */
    fun seekTo(offset: Int) {
        // A zero-length bounds check means that seeking beyond the current end grows the buffer
        // and also extends `size`. The skipped bytes are included in `get` as zeros.
        withBoundsCheck(offset, 0) {
            position = offset
        }
    }

    /**
     * Advance the position by `relativePosition`
     *
     * @param relativePosition - relative number of positions to move in this writer
     */
    fun seekRelative(relativePosition: Int) {
        // A negative relative move below 0 throws from the bounds check, and `position` keeps its
        // old value.
        withBoundsCheck(position + relativePosition, 0) {
            position += relativePosition
        }
    }

    /**
     * Reset the internal state of the writer
     */
    fun reset() {
        // The backing array is kept along with its old contents. Only the counters go back to
        // zero, so later writes overwrite old bytes in place and `get` ignores everything past the
        // new `size`.
        position = 0
        size = 0
    }

    /**
     * Get buffer of data written
     *
     * @return buffer of written data
     */
    fun get(): ByteArray {
        // A copy of the first `size` bytes is returned, so changes made to the writer afterwards
        // do not show up in arrays already handed out.
        return buffer.sliceArray(0 until size)
    }

    /**
     * Write a signed byte to scratch buffer
     *
     * @param value - byte to write
     */
    private fun serializeByte(value: Byte) {
        scratch[0] = value
    }

    /**
     * Write an unsigned byte to scratch buffer
     *
     * @param value - unsigned byte to write
     */
    private fun serializeUByte(value: UByte) {
        scratch[0] = value.toByte()
    }

    /**
     * Write a signed 16-bit integer to scratch buffer
     *
     * @param value - 16-bit integer to write
     */
    private fun serializeInt16(value: Int) {
        // Values are written little-endian, with the low byte first. For example, 0x1234 is stored
        // as 0x34 and then 0x12, and any bits above 16 are dropped.
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
    }

    /**
     * Write an unsigned 16-bit integer to scratch buffer
     *
     * @param value - unsigned 16-bit integer to write
     */
    private fun serializeUInt16(value: Int) {
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
    }

    /**
     * Write a signed 32-bit integer to scratch buffer
     *
     * @param value - 32-bit integer to write
     */
    private fun serializeInt32(value: Int) {
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
        scratch[2] = (value shr 16).toByte()
        scratch[3] = (value shr 24).toByte()
    }

    /**
     * Write an unsigned 32-bit integer to scratch buffer
     *
     * @param value - unsigned 32-bit integer to write
     */
    private fun serializeUInt32(value: UInt) {
        // Shifting an unsigned value is a logical shift, and only the low 8 bits of each shifted
        // value are kept. For example, 0x01020304u is stored as 04 03 02 01.
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
        scratch[2] = (value shr 16).toByte()
        scratch[3] = (value shr 24).toByte()
    }

    /**
     * Write a signed 64-bit integer to scratch buffer
     *
     * @param value - 64-bit integer to write
     */
    private fun serializeInt64(value: Long) {
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
        scratch[2] = (value shr 16).toByte()
        scratch[3] = (value shr 24).toByte()
        scratch[4] = (value shr 32).toByte()
        scratch[5] = (value shr 40).toByte()
        scratch[6] = (value shr 48).toByte()
        scratch[7] = (value shr 56).toByte()
    }

    /**
     * Write an unsigned 64-bit integer to scratch buffer
     *
     * @param value - unsigned 64-bit integer to write
     */
    private fun serializeUInt64(value: ULong) {
        scratch[0] = value.toByte()
        scratch[1] = (value shr 8).toByte()
        scratch[2] = (value shr 16).toByte()
        scratch[3] = (value shr 24).toByte()
        scratch[4] = (value shr 32).toByte()
        scratch[5] = (value shr 40).toByte()
        scratch[6] = (value shr 48).toByte()
        scratch[7] = (value shr 56).toByte()
    }

    /**
     * Write scratch buffer to current buffer
     *
     * @param offset - buffer position to write at
     * @param size - amount of scratch buffer to write
     */
    private fun writeScratch(offset: Int, size: Int) {
        arraycopy(scratch, 0, buffer, offset, size)
    }

    /**
     * Grow the backing buffer to at least `capacity`, doubling its size when that is enough
     *
     * @param capacity - required size of backing buffer
     */
    private fun grow(capacity: Int) {
        val oldCapacity = buffer.size
        // Doubling keeps the number of copies logarithmic. Starting from 32, a write that ends at
        // 40 grows the buffer to 64, while one that ends at 200 grows it to exactly 200 because
        // doubling is not enough.
        var newCapacity = oldCapacity shl 1
        // Comparing by subtraction keeps the required capacity when `oldCapacity shl 1` overflows
        // to a negative number on very large buffers.
        if (newCapacity - capacity < 0)
            newCapacity = capacity
        // `copyOf` pads the new tail with zeros. Bytes skipped over by a seek past the old end
        // therefore read back as 0 in `get`.
        buffer = buffer.copyOf(newCapacity)
    }

    /**
     * Ensure the buffer can hold `requestedSize` bytes from `startPosition`, track the written size and run `handler`
     */
    private inline fun <T> withBoundsCheck(startPosition: Int, requestedSize: Int, handler: () -> T): T {
        // `capacity` is the end index of the write. It is compared against the backing array and
        // then used to extend `size`, so writing past the old end counts as written data even
        // after a seek backwards.
        val capacity = startPosition + requestedSize
        if (capacity > buffer.size) {
            grow(capacity)
        }
        // This check runs after the grow step. A negative end position is below the current buffer
        // size, so grow is skipped and the exception is thrown before `size` or the handler is
        // touched.
        if (capacity < 0)
            throw IndexOutOfBoundsException("Trying to write before start of buffer")

        // `size` only ever increases here. Rewriting bytes earlier in the buffer never shrinks the
        // data that `get` returns; only `reset` brings it back to zero.
        size = max(size, capacity)
        return handler()
    }

    /**
     * Run `handler` at the current position and advance the position by `requestedSize`
     */
    private inline fun <T> withWrite(
        requestedSize: Int,
        handler: () -> T
    ): T {
        // The bounds check runs at the position from before the write, and the position only
        // advances after the handler has copied its bytes. The handler must therefore read
        // `position` as the start of its own write.
        val value = withBoundsCheck(position, requestedSize) {
            handler()
        }
        // The position advances by the requested size even when the handler wrote fewer bytes. A
        // `writeBytes` call with `len` equal to 0 leaves the position unchanged.
        position += requestedSize
        return value
    }
    companion object {
        /**
         * Write bytes into a managed buffer via configuration function
         *
         * @param builder - function to configure buffer
         *
         * @return byte buffer
         */
        fun  buildData(builder: BinaryWriter.() -> Unit): ByteArray {
            // Each call builds a fresh writer, so no state is shared between calls. The result
            // holds every byte up to the furthest one written, not only up to the final position.
            val writer = BinaryWriter()
            builder(writer)
            return writer.get()
        }
    }
}
