/*
 * Holds the simulation response as Jackson reads it, with the error taken from the JSON field
 * "err" and the accounts left undecoded.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.norvero.blockchain.solana.core.Address

internal data class TransactionSimulationResultRaw(
    @JsonProperty("err") val error: JsonNode?,
    val logs: List<String>?,
    val accounts: List<AccountInfoRaw?>?,
    val unitsConsumed: Long?,
    val returnData: ReturnDataRaw?,
) {
    /**
     * data stays as a raw JsonNode until decodeData turns it into bytes.
     */
    data class ReturnDataRaw(
        val programId: Address,
        val data: JsonNode,
    )
}
