/*
 * Jackson type token for deserializing a plain JSON list of PrioritizationFeeInfo.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.PrioritizationFeeInfo

internal class RecentPrioritizationFeesTypeReference :
    TypeReference<List<PrioritizationFeeInfo>>()
