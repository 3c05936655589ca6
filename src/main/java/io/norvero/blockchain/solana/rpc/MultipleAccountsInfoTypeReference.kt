/*
 * Jackson type token for a context-wrapped list of nullable raw account infos, which the chunk
 * fetch decodes.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw

internal class MultipleAccountsInfoTypeReference :
    TypeReference<APIContextResponse<List<AccountInfoRaw?>>>()
