/*
 * Holds inflation rates as Doubles, with the epoch kept as a BigDecimal.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class InflationRateInfo(
    val total: Double,
    val validator: Double,
    val foundation: Double,
    val epoch: BigDecimal
)
