/*
 * Pairs a signature status notification's nullable error with a ChainTimestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode

data class SignatureStatusNotification(
    override val timestamp: ChainTimestamp,

    val error: JsonNode?,
) : ChainTimestampable
