/*
 * Jackson type token for a context-wrapped, nullable list whose SignatureStatusRaw entries may
 * each be null.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.SignatureStatusRaw

internal class SignatureStatusesTypeReference :
    TypeReference<APIContextResponse<List<SignatureStatusRaw?>?>>()
