/*
 * Jackson type token for an APIContextResponse that carries an unsigned ULong value.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.APIContextResponse

internal class FeeForMessageResponseType : TypeReference<APIContextResponse<ULong?>>()
