/*
 * Describes one block: its hashes, parent slot and executed transactions, plus a nullable height,
 * time, signatures and rewards.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Signature

data class Block(
    val blockHeight: Long?,
    val blockTime: Timestamp?,
    val blockHash: BlockHash,
    val previousBlockHash: BlockHash,
    val parentSlot: ChainSlot,
    val transactions: List<ExecutedTransaction>,
    val signatures: List<Signature>?,
    val rewards: List<BlockReward>?
)
