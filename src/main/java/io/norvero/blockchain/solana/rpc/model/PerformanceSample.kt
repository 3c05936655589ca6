package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

/**
 * A sample of recent cluster performance.
 */
public data class PerformanceSample(
    val slot: BigDecimal,
    val numTransactions: BigDecimal,
    val numSlots: BigDecimal,
    val samplePeriodSecs: Int,
    val numNonVoteTransactions: BigDecimal
)
