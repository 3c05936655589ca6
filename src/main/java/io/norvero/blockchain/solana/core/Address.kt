/*
 * Wraps a 32-byte public key and rejects any other length. Its Base58 text is computed once for
 * toString. Equality and hashing compare key contents. The companion reads and writes the raw 32
 * bytes, and every Address delegates BinaryCodec to it.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryCodec

import org.bitcoinj.core.Base58

data class Address(private val pubkey: ByteArray) : BinaryCodec<Address> by Address {
    private val encoded = Base58.encode(pubkey)

    init {
        // This runs after encoded is set, so a key of the wrong length is Base58-encoded before it
        // is rejected; a string that decodes to 31 bytes fails here.
        require(pubkey.size == PUBLIC_KEY_LENGTH) { "Invalid public key input" }
    }

    constructor(pubkey: String) : this(Base58.decode(pubkey))

    /**
     * Returns the backing array itself, not a copy.
     */
    fun toByteArray(): ByteArray = pubkey

    fun toBase58(): String {
        return encoded
    }

    fun equals(pubkey: Address): Boolean {
        return this.pubkey.contentEquals(pubkey.toByteArray())
    }

    override fun hashCode(): Int {
        return pubkey.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The Address overload above is used here, so two separate instances holding the same 32
        // bytes compare equal.
        return (other as? Address)?.equals(this) ?: false
    }

    override fun toString(): String {
        return toBase58()
    }

    companion object : FixedSizeBinaryCodec<Address> {
        const val PUBLIC_KEY_LENGTH = 32

        val DEFAULT = Address(ByteArray(PUBLIC_KEY_LENGTH))

        override fun readFrom(reader: BinaryReader): Address {
            val buf = reader.readBytes(PUBLIC_KEY_LENGTH)
            return Address(buf)
        }

        override fun writeTo(writer: BinaryWriter, value: Address) {
            writer.writeBytes(value.toByteArray())
        }

        override val size = PUBLIC_KEY_LENGTH
    }
}
