/*
 * Holds the same token balance fields as SimpleTokenBalance, without a timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class SimpleTokenBalanceRaw(
    val amount: String,

    val decimals: Int,

    val uiAmount: BigDecimal,

    val uiAmountString: String,
)
