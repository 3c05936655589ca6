/*
 * Jackson type token for a context-wrapped list of RPC.AccountHeader entries.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse

internal class ProgramAccountsInfoTypeReference :
    TypeReference<APIContextResponse<List<RPC.AccountHeader>>>()
