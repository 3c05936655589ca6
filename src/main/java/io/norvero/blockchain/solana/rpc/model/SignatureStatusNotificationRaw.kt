/*
 * Holds a notification's raw error, which Jackson binds from the JSON field err.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

data class SignatureStatusNotificationRaw(
    @JsonProperty("err")
    val error: JsonNode?,
)
