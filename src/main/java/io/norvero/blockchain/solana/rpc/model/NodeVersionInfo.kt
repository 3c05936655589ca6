/*
 * Node version data; JsonProperty maps the hyphenated JSON keys onto camel-case fields.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

data class NodeVersionInfo (
    @JsonProperty("solana-core") val solanaCore: String,
    @JsonProperty("feature-set") val featureSet: Long,
)
