/*
 * Jackson type token for a context-wrapped SimpleTokenBalanceRaw, keeping its generic type despite
 * erasure.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalanceRaw

internal class TokenAccountBalanceTypeReference :
    TypeReference<APIContextResponse<SimpleTokenBalanceRaw>>()
