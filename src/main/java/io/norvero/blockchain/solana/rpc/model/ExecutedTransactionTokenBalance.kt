/*
 * Immutable token balance record; equality compares all five fields.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

import java.math.BigDecimal

/**
 * Only owner and programID may be null.
 */
data class ExecutedTransactionTokenBalance(
    val address: Address,
    val owner: Address?,
    val programID: Address?,
    val mint: Address,
    val amount: BigDecimal
)
