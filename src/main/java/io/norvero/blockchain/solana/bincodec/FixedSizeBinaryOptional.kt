/*
 * Wraps a fixed-size codec behind a 4-byte presence flag (1 or 0). The value slot is written in
 * both cases and filled with size zero bytes when the value is null, so the slot's width does not
 * depend on presence.
 */
package io.norvero.blockchain.solana.bincodec

class FixedSizeBinaryOptional<T>(private val valueCodec: FixedSizeBinaryCodec<T>) : BinaryCodec<T?> {
    override fun readFrom(reader: BinaryReader): T? {
        val present = reader.readInt32()
        // The value bytes are read even when the value is absent so the reader ends past the slot.
        // Any positive flag counts as present.
        val value = reader.readValue(valueCodec)
        return if (present > 0) value else null
    }

    override fun writeTo(writer: BinaryWriter, value: T?) {
        if (value != null) {
            writer.writeInt32(1)
            valueCodec.writeTo(writer, value)
        } else {
            writer.writeInt32(0)
            writer.fill(0.toByte(), valueCodec.size)
        }
    }
}
