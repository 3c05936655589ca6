/*
 * Immutable reward record whose numeric fields are BigDecimal, except commission, which is a
 * nullable Int.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class InflationRewardsInfo(
    val epoch: BigDecimal,
    val effectiveSlot: BigDecimal,
    val amount: BigDecimal,
    val postBalance: BigDecimal,
    val commission: Int?
)
