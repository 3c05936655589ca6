/*
 * Jackson type token for APIContextResponse of TransactionSimulationResultRaw, so the generic
 * wrapper deserializes with its inner type intact.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResultRaw

internal class DoSimulateTransactionResponseType : TypeReference<APIContextResponse<TransactionSimulationResultRaw?>>()
