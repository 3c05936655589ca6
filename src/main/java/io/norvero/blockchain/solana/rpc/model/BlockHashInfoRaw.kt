/*
 * Jackson-bound block hash reply with no timestamp, read from JSON key "blockhash".
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

data class BlockHashInfoRaw(
    @JsonProperty("blockhash") val blockHash: BlockHash,
    val lastValidBlockHeight: Long
)
