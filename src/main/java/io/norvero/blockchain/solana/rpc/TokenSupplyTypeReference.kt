/*
 * Preserves the generic type APIContextResponse of SimpleTokenBalanceRaw, which type erasure would
 * otherwise hide from Jackson.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalanceRaw

internal class TokenSupplyTypeReference : TypeReference<APIContextResponse<SimpleTokenBalanceRaw>>()
