/*
 * Jackson type token for deserializing a plain JSON list of PerformanceSample.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.PerformanceSample

internal class RecentPerformanceSamplesTypeReference : TypeReference<List<PerformanceSample>>()
