/*
 * Keeps the nested generic type, a context-wrapped list of raw largest-token-account entries,
 * visible to Jackson despite type erasure.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.LargestTokenAccountInfoRaw

internal class LargestTokenAccountsTypeReference : TypeReference<APIContextResponse<List<LargestTokenAccountInfoRaw>>>()
