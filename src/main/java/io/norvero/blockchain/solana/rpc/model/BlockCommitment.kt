package io.norvero.blockchain.solana.rpc.model

/**
 * Per-entry stake amounts (null for a block the node does not hold), plus totalStake for turning
 * them into fractions.
 */
data class BlockCommitment(
    val commitment: List<Long>?,
    val totalStake: Long
)
