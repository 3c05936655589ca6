/*
 * Pairs a BigDecimal SOL balance with its ChainTimestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class SOLBalance(
    override val timestamp: ChainTimestamp,

    val balance: BigDecimal,
): ChainTimestampable
