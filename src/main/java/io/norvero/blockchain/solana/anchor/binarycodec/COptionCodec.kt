package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import java.util.Optional

/**
 * C-style option: a u32 tag, 1 when a value follows; unlike FixedSizeBinaryOptional, an absent
 * value takes no room after the tag.
 */
class COptionCodec<T : Any>(private val valueCodec: BinaryCodec<T>) : BinaryCodec<Optional<T>> {
    /**
     * Any nonzero tag counts as present on read, though writing only ever emits 1 or 0.
     */
    override fun readFrom(reader: BinaryReader): Optional<T> =
        if (reader.readInt32() != 0) Optional.ofNullable(reader.readValue(valueCodec)) else Optional.empty()

    override fun writeTo(writer: BinaryWriter, value: Optional<T>) {
        writer.writeInt32(if (value.isPresent) 1 else 0)
        // Nothing follows the tag when absent, so an empty option takes exactly four bytes.
        value.ifPresent { writer.writeValue(it, valueCodec) }
    }
}
