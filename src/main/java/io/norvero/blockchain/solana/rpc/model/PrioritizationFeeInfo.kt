package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

/**
 * Describes details about the prioritization fee paid for a transaction
 * that the current validator has seen.
 */
public data class PrioritizationFeeInfo(
    val slot: BigDecimal,
    val prioritizationFee: BigDecimal
)
