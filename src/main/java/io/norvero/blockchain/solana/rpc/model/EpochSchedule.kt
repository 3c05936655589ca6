/*
 * Keeps the numeric schedule fields as BigDecimal, so large numbers are read without overflow.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class EpochSchedule(
        val firstNormalEpoch: BigDecimal,
        val firstNormalSlot: BigDecimal,
        val leaderScheduleSlotOffset: BigDecimal,
        val slotsPerEpoch: BigDecimal,
        val warmup: Boolean
)
