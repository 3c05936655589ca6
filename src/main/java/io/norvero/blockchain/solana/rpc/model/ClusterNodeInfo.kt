/*
 * Holds one node's entry as read by Jackson; the JSON key pubkey maps to publicKey, the only field
 * that cannot be null.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty
import io.norvero.blockchain.solana.core.Address

data class ClusterNodeInfo(
        val featureSet: Long?,
        val gossip: String?,
        @param:JsonProperty("pubkey") val publicKey: Address,
        val rpc: String?,
        val shredVersion: Int?,
        val tpu: String?,
        val version: String?
)
