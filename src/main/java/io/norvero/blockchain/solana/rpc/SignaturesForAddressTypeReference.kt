/*
 * Jackson type token for deserializing a plain JSON list of ConfirmedSignatureInfo.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.ConfirmedSignatureInfo

internal class SignaturesForAddressTypeReference : TypeReference<List<ConfirmedSignatureInfo>>()
