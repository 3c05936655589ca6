/*
 * Wraps a 64-byte signature, checked when it is built, with Base58 text conversion, equality by
 * content, and a companion that reads and writes it as 64 raw bytes.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryCodec

import org.bitcoinj.core.Base58

/**
 * A 64-byte Ed25519 signature; also its own codec, delegating to the companion.
 */
class Signature(private val signature: ByteArray) : BinaryCodec<Signature> by Signature {
    /**
     * Every instance passes this check, including those decoded from Base58 or read by the
     * companion, so the wrapped array always has 64 bytes.
     */
    init {
        require(signature.size == SIGNATURE_LENGTH) { "Invalid signature input (size ${signature.size})" }
    }

    constructor(signature: String) : this(Base58.decode(signature))

    fun toByteArray(): ByteArray = signature

    fun toBase58(): String = Base58.encode(signature)

    /**
     * Compares array contents rather than references, so two signatures decoded separately from
     * the same Base58 text are equal; hashCode uses the same contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is Signature && signature.contentEquals(other.signature)
    }

    override fun hashCode(): Int = signature.contentHashCode()

    override fun toString(): String = toBase58()

    /**
     * Fixed 64-byte raw encoding with no length prefix.
     */
    companion object : FixedSizeBinaryCodec<Signature> {
        const val SIGNATURE_LENGTH = 64

        /**
         * All-zero signature, a placeholder for signatures not yet made.
         */
        val ZERO = Signature(ByteArray(SIGNATURE_LENGTH))

        override fun readFrom(reader: BinaryReader) = Signature(reader.readBytes(SIGNATURE_LENGTH))

        override fun writeTo(writer: BinaryWriter, value: Signature) {
            writer.writeBytes(value.toByteArray())
        }

        override val size = SIGNATURE_LENGTH
    }
}
