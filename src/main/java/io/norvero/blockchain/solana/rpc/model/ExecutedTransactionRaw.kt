/*
 * Raw RPC record of an executed transaction: slot, nullable block time and raw metadata.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ExecutedTransactionRaw(
    val slot: Long,
    @JsonProperty("transaction")
    val rawTransaction: List<String>,
    val blockTime: Long?,
    val meta: ExecutedTransactionMetaRaw?,
)
