/*
 * Jackson type token for APIContextResponse of BlockHashInfoRaw; the subclass keeps the nested
 * type argument past erasure.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.BlockHashInfoRaw

internal class LatestBlockHashResponseType : TypeReference<APIContextResponse<BlockHashInfoRaw?>?>()
