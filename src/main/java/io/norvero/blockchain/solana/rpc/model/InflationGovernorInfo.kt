/*
 * Holds five inflation governor parameters as Doubles in an immutable value.
 */
package io.norvero.blockchain.solana.rpc.model

data class InflationGovernorInfo(
    val foundation: Double,
    val foundationTerm: Double,
    val initial: Double,
    val taper: Double,
    val terminal: Double
)
