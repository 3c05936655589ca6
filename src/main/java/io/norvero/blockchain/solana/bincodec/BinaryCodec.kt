/*
 * Contract for a type's two-way binary form: read a T from a BinaryReader, write one to a
 * BinaryWriter.
 */
package io.norvero.blockchain.solana.bincodec

interface BinaryCodec<T> {
    fun readFrom(reader: BinaryReader): T
    fun writeTo(writer: BinaryWriter, value: T)
}
