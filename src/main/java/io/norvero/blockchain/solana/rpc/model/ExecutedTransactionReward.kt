/*
 * Jackson-bound reward entry of an executed transaction, whose commission may be null.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

import io.norvero.blockchain.solana.core.Address

data class ExecutedTransactionReward(
    @JsonProperty("pubkey")
    val publicKey: Address,
    val lamports: Long,
    val postBalance: Long,
    val rewardType: String,
    val commission: Int?
)
