/*
 * Jackson type token for APIContextResponse of BlockProductionInfoRaw; the subclass keeps both
 * nested type arguments that erasure would otherwise drop.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.BlockProductionInfoRaw

internal class BlockProductionResponseType : TypeReference<APIContextResponse<BlockProductionInfoRaw?>?>()
