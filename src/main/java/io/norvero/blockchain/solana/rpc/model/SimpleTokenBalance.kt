/*
 * Pairs a token balance's string amount, decimals, BigDecimal uiAmount and uiAmountString with a
 * ChainTimestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class SimpleTokenBalance(
    override val timestamp: ChainTimestamp,

    val amount: String,

    val decimals: Int,

    val uiAmount: BigDecimal,

    val uiAmountString: String,
): ChainTimestampable
