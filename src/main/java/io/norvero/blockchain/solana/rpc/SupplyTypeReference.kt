/*
 * Jackson type token for a context-wrapped SupplyInfoRaw, keeping its generic type despite
 * erasure.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.SupplyInfoRaw

internal class SupplyTypeReference : TypeReference<APIContextResponse<SupplyInfoRaw>>()
