package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

import java.math.BigDecimal

/**
 * This is the data from the rpc call when invoking Solana's `getTokenLargestAccounts` API.
 */
data class LargestTokenAccountInfo (
    override val timestamp: ChainTimestamp,
    /**
     * Network address of the token account.
     */
    val address: Address,
    /**
     * String encoded raw token balance, unadjusted to the token's decimals.
     */
    val amount: String,
    /**
     * The number of base ten digits to the right of the decimal place.
     */
    val decimals: Int,
    /**
     * The account's token balance, adjusted to the token's defined decimals.
     */
    val uiAmount: BigDecimal?,
    /**
     * String representation of the account's token balance, adjusted to the token's defined decimals.
     */
    val uiAmountString: String
) : ChainTimestampable
