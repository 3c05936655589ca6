/*
 * Jackson type token for a list whose InflationRewardsInfo elements are declared nullable.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.InflationRewardsInfo

class InflationRewardType : TypeReference<List<InflationRewardsInfo?>>()
