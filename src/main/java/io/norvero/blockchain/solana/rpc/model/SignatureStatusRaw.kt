/*
 * Holds signature status fields as received, with no signature or timestamp attached.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode

data class SignatureStatusRaw(
    val slot: Long,

    val confirmations: Int?,

    val err: JsonNode?,

    val confirmationStatus: ConfirmationStatus,
)
