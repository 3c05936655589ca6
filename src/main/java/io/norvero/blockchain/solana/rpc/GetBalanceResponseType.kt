/*
 * Jackson type token for an APIContextResponse that wraps a ULong value, with both types kept.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse

internal class GetBalanceResponseType : TypeReference<APIContextResponse<ULong>?>()
