package io.norvero.blockchain.solana.bincodec

/**
 * A class to read little-endian-encoded bytes to Kotlin-native types.
 * Will throw a [IndexOutOfBoundsException] almost immediately once provided byte[] cannot be fully read.
 *
 * @param source the source bytes to read from.
 */
class BinaryReader(private val source: ByteArray) {

    /**
     * Current position from which bytes will be read. Zero-based indexing.
     */
    var position = 0
        /**
         * Only the functions of this class move position. The bounds checks keep it within
         * 0..source.size for any non-negative size.
         */
        private set

    /**
     * Calculates a number of bytes remaining for this reader.
     */
    val remainingBytesCount: Int
        get() = source.size - position

    /**
     * Reads a 2-byte Kotlin-native [Int] from buffer.
     */
    fun readInt16() = withRead(2) {
        // withRead has already checked that position + 2 <= source.size, so both indexes are in
        // range. Position moves on only after this value is built.
        parseInt16At(position)
    }

    /**
     * Reads a 2-byte Kotlin-native [Int] from provided [offset].
     */
    fun decodeInt16At(offset: Int): Int = withBoundsCheck(offset, 2) {
        parseInt16At(offset)
    }

    /**
     * Reads a 2-byte unsigned value as Kotlin-native [Int] from buffer.
     */
    fun readUInt16() = withRead(2) {
        parseUInt16At(position)
    }

    /**
     * Reads a 2-byte unsigned value as Kotlin-native [Int] from provided [offset].
     */
    fun decodeUInt16At(offset: Int): Int = withBoundsCheck(offset, 2) {
        parseUInt16At(offset)
    }

    /**
     * Reads a 4-byte Kotlin-native [Int] from buffer.
     */
    fun readInt32() = withRead(4) {
        parseInt32At(position)
    }

    /**
     * Reads a 4-byte Kotlin-native [Int] from provided [offset].
     */
    fun decodeInt32At(offset: Int): Int = withBoundsCheck(offset, 4) {
        parseInt32At(offset)
    }

    /**
     * Reads a 4-byte Kotlin-native [UInt] from buffer.
     */
    fun readUInt32() = withRead(4) {
        // Reads the same bytes as readInt32, but typed as UInt, so a set high bit gives a large
        // value rather than a negative one.
        parseUInt32(position)
    }

    /**
     * Reads a 4-byte Kotlin-native [UInt] from provided [offset].
     */
    fun decodeUInt32At(offset: Int): UInt = withBoundsCheck(offset, 4) {
        parseUInt32(offset)
    }

    /**
     * Reads a 8-byte Kotlin-native [Long] from buffer.
     */
    fun readInt64() = withRead(8) {
        parseInt64At(position)
    }

    /**
     * Reads a 8-byte Kotlin-native [Long] from provided [offset].
     */
    fun decodeInt64At(offset: Int): Long = withBoundsCheck(offset, 8) {
        parseInt64At(offset)
    }

    /**
     * Reads a 8-byte Kotlin-native [ULong] from buffer.
     */
    fun readUInt64() = withRead(8) {
        parseUInt64At(position)
    }

    /**
     * Reads a 8-byte Kotlin-native [ULong] from provided [offset].
     */
    fun decodeUInt64At(offset: Int): ULong = withBoundsCheck(offset, 8) {
        parseUInt64At(offset)
    }

    /**
     * Reads a 4-byte Kotlin-native [Float] from buffer.
     */
    fun readFloat() = Float.fromBits(readInt32())

    /**
     * Reads a 4-byte Kotlin-native [Float] from provided [offset].
     */
    fun decodeFloatAt(offset: Int) = Float.fromBits(decodeInt32At(offset))

    /**
     * Reads a 8-byte Kotlin-native [Double] from buffer.
     */
    fun readDouble() = Double.fromBits(readInt64())

    /**
     * Reads a 8-byte Kotlin-native [Double] from provided [offset].
     */
    fun decodeDoubleAt(offset: Int) = Double.fromBits(decodeInt64At(offset))

    /**
     * Reads a 1-byte Kotlin-native [Boolean] from buffer.
     */
    fun readBoolean() = readByte() == 1.toByte()

    /**
     * Reads a 1-byte Kotlin-native [Boolean] from provided [offset].
     */
    fun decodeBooleanAt(offset: Int) = decodeByteAt(offset) == 1.toByte()

    /**
     * Reads a 1-byte Kotlin-native [Byte] from buffer.
     */
    fun readByte() = withRead(1) {
        source[position]
    }

    /**
     * Reads a 1-byte Kotlin-native [Byte] from provided [offset].
     */
    fun decodeByteAt(offset: Int): Byte = withBoundsCheck(offset, 1) {
        source[offset]
    }

    /**
     * Reads a 1-byte Kotlin-native [UByte] from buffer.
     */
    fun readUByte() = withRead(1) {
        source[position].toUByte()
    }

    /**
     * Reads a 1-byte Kotlin-native [UByte] from provided [offset].
     */
    fun decodeUByteAt(offset: Int): UByte = withBoundsCheck(offset, 1) {
        source[offset].toUByte()
    }

    /**
     * Reads an arbitrary [ByteArray] of provided [size].
     *
     * @see readRemainingBytes
     */
    fun readBytes(size: Int) = withRead(size) {
        // copyOfRange returns a new array, so changing the result never touches source.
        source.copyOfRange(position, position + size)
    }

    /**
     * Reads an arbitrary [ByteArray] at provided [offset] of provided [size].
     *
     * @see readBytes
     */
    fun decodeBytesAt(offset: Int, size: Int): ByteArray = withBoundsCheck(offset, size) {
        source.copyOfRange(offset, offset + size)
    }

    /**
     * Reads remaining bytes of this reader as [ByteArray].
     */
    fun readRemainingBytes(): ByteArray {
        // When position already equals source.size this is 0, and the result is an empty array
        // rather than an exception.
        val remaining = source.size - position
        return withRead(remaining) {
            source.copyOfRange(position, source.size)
        }
    }

    /**
     * Read a [T] using provided [codec].
     *
     * @param codec [BinaryCodec] to use.
     * @see decodeValueAt
     */
    fun <T> readValue(codec: BinaryCodec<T>) = codec.readFrom(this)

    /**
     * Set position of this reader to provided [offset] and read a [T] using provided [codec].
     *
     * **Note**: this function changes the reader [position] to [offset]
     * rather than reading at provided offset.
     *
     * @param offset the position to which it sets itself.
     * @param codec [BinaryCodec] to use.
     * @see readValue
     */
    fun <T> decodeValueAt(offset: Int, codec: BinaryCodec<T>): T {
        // This moves position for good. The codec then reads from offset onward, and position ends
        // past the decoded value, not where it was before the call.
        this.seekTo(offset)
        return codec.readFrom(this)
    }

    /**
     * Skips provided [size] of bytes of this reader.
     *
     * @param size the size of bytes to skip.
     * @see seekTo
     * @see seekRelative
     */
    fun skip(size: Int) = withRead(size) { }

    /**
     * Set position of this reader to provided [seekPosition].
     *
     * @see skip
     * @see seekRelative
     */
    fun seekTo(seekPosition: Int) = withBoundsCheck(seekPosition, 0) {
        position = seekPosition
    }

    /**
     * Add provided [relativePosition] to the current position of this reader.
     *
     * @see skip
     * @see seekTo
     */
    fun seekRelative(relativePosition: Int) = withBoundsCheck(position + relativePosition, 0) {
        // The target is checked against 0..source.size before it is applied. A negative offset
        // that lands before the start throws and leaves position unchanged.
        position += relativePosition
    }

    /**
     * Resets this reader to 0-position.
     */
    fun reset() {
        position = 0
    }

    /**
     * The high byte keeps its sign, so this returns -32768..32767: bytes FF FF give -1, not 65535.
     */
    private fun parseInt16At(offset: Int): Int =
        source[offset].toInt() and 0xff or (source[offset + 1].toInt() shl 8)

    private fun parseUInt16At(offset: Int): Int =
        (source[offset].toUInt() and 0xffu or (source[offset + 1].toUInt() and 0xffu shl 8)).toInt()

    private fun parseInt32At(offset: Int): Int =
        (source[offset].toInt() and 0xff) or
            ((source[offset + 1].toInt() and 0xff) shl 8) or
            ((source[offset + 2].toInt() and 0xff) shl 16) or
            ((source[offset + 3].toInt() and 0xff) shl 24)

    /**
     * Bytes 01 00 00 80 give 0x80000001u, which is 2147483649.
     */
    private fun parseUInt32(offset: Int): UInt =
        (source[offset].toUInt() and 0xffu) or
            ((source[offset + 1].toUInt() and 0xffu) shl 8) or
            ((source[offset + 2].toUInt() and 0xffu) shl 16) or
            ((source[offset + 3].toUInt() and 0xffu) shl 24)

    /**
     * The byte at offset + 7 supplies bits 56 to 63, so its high bit sets the sign of the Long.
     */
    private fun parseInt64At(offset: Int): Long =
        (source[offset].toLong() and 0xffL) or
            ((source[offset + 1].toLong() and 0xffL) shl 8) or
            ((source[offset + 2].toLong() and 0xffL) shl 16) or
            ((source[offset + 3].toLong() and 0xffL) shl 24) or
            ((source[offset + 4].toLong() and 0xffL) shl 32) or
            ((source[offset + 5].toLong() and 0xffL) shl 40) or
            ((source[offset + 6].toLong() and 0xffL) shl 48) or
            ((source[offset + 7].toLong() and 0xffL) shl 56)

    private fun parseUInt64At(offset: Int): ULong =
        (source[offset].toULong() and 0xffuL) or
            ((source[offset + 1].toULong() and 0xffuL) shl 8) or
            ((source[offset + 2].toULong() and 0xffuL) shl 16) or
            ((source[offset + 3].toULong() and 0xffuL) shl 24) or
            ((source[offset + 4].toULong() and 0xffuL) shl 32) or
            ((source[offset + 5].toULong() and 0xffuL) shl 40) or
            ((source[offset + 6].toULong() and 0xffuL) shl 48) or
            ((source[offset + 7].toULong() and 0xffuL) shl 56)

    /**
     * Checks that [startPosition, startPosition + requestedSize) lies within the source without
     * moving position. A size of 0 allows startPosition == source.size, so seeking to the end is
     * accepted.
     */
    private inline fun <T> withBoundsCheck(startPosition: Int, requestedSize: Int, handler: () -> T): T {
        val targetPosition = startPosition + requestedSize
        if (targetPosition > source.size)
            throw IndexOutOfBoundsException(
                "Buffer is too small. Requested $requestedSize bytes, " +
                    "but buffer size is ${source.size} and position is $startPosition"
            )
        // A negative start or size whose sum is still >= 0 passes both checks, e.g. start -1 with
        // size 2 gives target 1, and then fails inside the handler with the array's own exception.
        if (targetPosition < 0)
            throw IndexOutOfBoundsException("Trying to read before start of buffer")

        return handler()
    }

    /**
     * Checks bounds from the current position, runs the handler while position still marks the
     * start, then advances. If the handler throws, position is left unchanged.
     */
    private inline fun <T> withRead(requestedSize: Int, handler: () -> T): T {
        val startPosition = position
        val targetPosition = startPosition + requestedSize
        if (targetPosition > source.size)
            throw IndexOutOfBoundsException(
                "Buffer is too small. Requested $requestedSize bytes, " +
                    "but buffer size is ${source.size} and position is $startPosition"
            )
        if (targetPosition < 0)
            throw IndexOutOfBoundsException("Trying to read before start of buffer")

        val value = handler()

        // Advancing only after the handler is what lets the read lambdas index with `position`;
        // moving this above the handler would make them read the following bytes.
        position += requestedSize

        return value
    }
}
