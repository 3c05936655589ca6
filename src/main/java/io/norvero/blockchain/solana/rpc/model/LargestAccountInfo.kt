package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

import java.math.BigDecimal

/**
 * This is the data from the rpc call when invoking Solana's `getLargestAccounts` API.
 *
 */
data class LargestAccountInfo (
    /**
     * Network address of the account.
     */
    val address: Address,
    /**
     * Number of lamports in the account.
     */
    val lamports: BigDecimal
)
