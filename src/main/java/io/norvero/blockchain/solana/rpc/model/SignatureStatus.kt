/*
 * Describes one signature's slot, confirmations, error and confirmation status, stamped with a
 * ChainTimestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode
import io.norvero.blockchain.solana.core.Signature

data class SignatureStatus(
    override val timestamp: ChainTimestamp,

    val signature: Signature,

    val slot: Long,

    val confirmations: Int?,

    val error: JsonNode?,

    val confirmationStatus: ConfirmationStatus,
) : ChainTimestampable {

    /**
     * Counts as successful when the error is absent or is a JSON null node.
     */
    val isSuccessful: Boolean
        get() = error == null || error.isNull
}
