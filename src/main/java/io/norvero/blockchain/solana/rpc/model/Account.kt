package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

/**
 * An account whose data was decoded from the bytes of an [AccountInfo]
 */
class Account<T> internal constructor(
    override val timestamp: ChainTimestamp,
    val address: Address,
    val data: T,
    val executable: Boolean,
    val lamports: Lamport,
    val owner: Address,
    val rentEpoch: ULong,
    val space: BinarySize
) : ChainTimestampable
