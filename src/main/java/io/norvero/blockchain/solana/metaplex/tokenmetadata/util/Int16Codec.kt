/*
 * Exposes 16-bit integer fields as Kotlin Int by passing values straight to the reader's and
 * writer's 16-bit methods.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.util

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

object Int16Codec : BinaryCodec<Int> {
    override fun readFrom(reader: BinaryReader): Int {
        return reader.readInt16()
    }

    override fun writeTo(writer: BinaryWriter, value: Int) {
        writer.writeInt16(value)
    }
}
