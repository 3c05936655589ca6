/*
 * Pairs a block hash and its last valid height with a chain timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

data class BlockHashInfo(
    override val timestamp: ChainTimestamp,
    val blockHash: BlockHash,
    val lastValidBlockHeight: Long
) : ChainTimestampable
