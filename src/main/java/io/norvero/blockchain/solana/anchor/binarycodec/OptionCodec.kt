package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import java.util.Optional

/**
 * Borsh option: a one-byte tag, 1 when a value follows; the layout of OptionalFieldCodec, with the
 * value held in an Optional.
 */
class OptionCodec<T : Any>(valueCodec: BinaryCodec<T>) : BinaryCodec<Optional<T>> {
    private val codec = OptionalFieldCodec(valueCodec)

    /**
     * Optional.ofNullable turns a null from the inner codec, the absent case, into an empty
     * Optional.
     */
    override fun readFrom(reader: BinaryReader): Optional<T> = Optional.ofNullable(codec.readFrom(reader))

    override fun writeTo(writer: BinaryWriter, value: Optional<T>) {
        // An empty Optional reaches the inner codec as null.
        codec.writeTo(writer, value.orElse(null))
    }
}
