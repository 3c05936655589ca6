/*
 * Token account balance fields without the timestamp LargestTokenAccountInfo carries; uiAmount may
 * be null.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

import java.math.BigDecimal

data class LargestTokenAccountInfoRaw(
    val address: Address,
    val amount: String,
    val decimals: Int,
    val uiAmount: BigDecimal?,
    val uiAmountString: String)
