/*
 * Carries one signature record with its slot; err stays an untyped JsonNode, so any error shape is
 * accepted.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode
import io.norvero.blockchain.solana.core.Signature

data class ConfirmedSignatureInfo(
    val signature: Signature,
    val slot: Long,
    val err: JsonNode?,
    val memo: String?,
    val blockTime: Long?,
    val confirmationStatus: ConfirmationStatus?
)
