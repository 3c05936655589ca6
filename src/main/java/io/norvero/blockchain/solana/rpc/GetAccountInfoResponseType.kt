/*
 * Jackson type token for APIContextResponse of AccountInfoRaw; subclassing keeps the nested type
 * argument at runtime.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw

internal class GetAccountInfoResponseType : TypeReference<APIContextResponse<AccountInfoRaw?>>()
