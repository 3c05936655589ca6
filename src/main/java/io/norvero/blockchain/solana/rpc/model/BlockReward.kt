/*
 * Carries one block reward entry, reading the JSON "pubkey" into publicKey; rewardType and
 * commission may be absent.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

import io.norvero.blockchain.solana.core.Address

data class BlockReward(
    @JsonProperty("pubkey") val publicKey: Address,
    val lamports: Long,
    val postBalance: Long,
    val rewardType: String?,
    val commission: Int?
)
