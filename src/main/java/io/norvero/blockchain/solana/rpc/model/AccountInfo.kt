/*
 * Holds an account's raw data bytes along with its metadata. decode runs a BinaryCodec over those
 * bytes and copies the metadata unchanged into a typed Account.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address

/**
 * The account information on an [Address]
 */
class AccountInfo internal constructor(
    override val timestamp: ChainTimestamp,
    val address: Address,
    val data: ByteArray,
    /** Whether the account is executable */
    val executable: Boolean,
    val lamports: Lamport,
    val owner: Address,
    val rentEpoch: ULong,
    val space: BinarySize
) : ChainTimestampable {

    /**
     * Each call builds a new BinaryReader, so decoding always starts at the first byte and
     * repeated calls share no read position.
     */
    fun <T> decode(codec: BinaryCodec<T>): Account<T> {
        val reader = BinaryReader(data)
        return Account(
            timestamp,
            address,
            reader.readValue(codec),
            executable,
            lamports,
            owner,
            rentEpoch,
            space
        )
    }

    /**
     * Returns a fresh reader positioned at the start of data for manual parsing.
     */
    fun reader() = BinaryReader(data)

}
