package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonProperty

/** An error code in an [ProgramIDLv2]. */
data class ErrorCodeIDLv2(
    val code: Long,
    val name: String,
    @JsonProperty("msg") val message: String?,
)
