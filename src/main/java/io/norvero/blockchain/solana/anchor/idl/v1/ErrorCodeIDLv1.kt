package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @property code Error code value
 * @property name Error name
 * @property message Error description message
 */
public data class ErrorCodeIDLv1(
    val code: Long,
    val name: String,
    @JsonProperty("msg") val message: String?,
)
