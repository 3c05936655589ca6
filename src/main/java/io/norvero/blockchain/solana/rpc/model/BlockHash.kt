/*
 * Holds a block hash that must be exactly 32 bytes, built from raw bytes or a Base58 string. Both
 * the companion and each instance implement BinaryCodec, and the instance methods hand off to the
 * companion. Equality and hashing use the byte contents.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import org.bitcoinj.core.Base58

data class BlockHash(
    val hash: ByteArray
) : BinaryCodec<BlockHash> {
    /**
     * The init check still runs here, so a string that decodes to anything other than 32 bytes
     * throws IllegalArgumentException.
     */
    constructor(hash: String) : this(Base58.decode(hash))

    companion object : BinaryCodec<BlockHash> {
        const val BLOCKHASH_SIZE = 32

        val ZERO = BlockHash("11111111111111111111111111111111")

        // Reads exactly BLOCKHASH_SIZE bytes.
        override fun readFrom(reader: BinaryReader) =
            BlockHash(
                hash = reader.readBytes(BLOCKHASH_SIZE)
            )

        override fun writeTo(writer: BinaryWriter, value: BlockHash) {
            writer.writeBytes(value.hash)
        }
    }

    /**
     * This lets any instance be passed where a BinaryCodec<BlockHash> is expected.
     */
    override fun readFrom(reader: BinaryReader) =
        Companion.readFrom(reader)

    override fun writeTo(writer: BinaryWriter, value: BlockHash) {
        Companion.writeTo(writer, value)
    }

    init {
        require(hash.size == BLOCKHASH_SIZE) { "Invalid block hash input (size ${hash.size})" }
    }

    fun toBase58() = Base58.encode(hash)
    /**
     * The generated data-class equals would compare ByteArray references, so this compares
     * contents instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlockHash

        if (!hash.contentEquals(other.hash)) return false

        return true
    }

    override fun hashCode(): Int {
        return hash.contentHashCode()
    }
}
