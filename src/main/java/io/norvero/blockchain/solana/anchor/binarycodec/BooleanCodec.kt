/*
 * Encodes a Boolean by delegating straight to the reader's readBoolean and the writer's
 * writeBoolean, adding no format of its own.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

object BooleanCodec : BinaryCodec<Boolean> {
    override fun readFrom(reader: BinaryReader): Boolean {
        return reader.readBoolean()
    }

    override fun writeTo(writer: BinaryWriter, value: Boolean) {
        writer.writeBoolean(value)
    }
}
