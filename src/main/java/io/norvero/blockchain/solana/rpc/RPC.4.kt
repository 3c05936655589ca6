package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.InflationGovernorInfo
import io.norvero.blockchain.solana.rpc.model.InflationRateInfo
import io.norvero.blockchain.solana.rpc.model.InflationRewardsInfo
import io.norvero.blockchain.solana.rpc.model.LargestAccountFilter
import io.norvero.blockchain.solana.rpc.model.LargestAccountInfo
import io.norvero.blockchain.solana.rpc.model.NodeIdentity
import io.norvero.blockchain.solana.rpc.model.SnapshotSlotInfo
import java.math.BigDecimal

class RPC : AutoCloseable {

  /**
   * Every call goes through this with a method name, a positional params list (null when the
   * method takes none) and a TypeReference; the anonymous subclass keeps generic types such as
   * List<InflationRewardsInfo> for Jackson to decode into.
   */
  private val fetcher: Fetcher

  /**
   * Returns the current health of the node.
   * @return A health check result.
   */
  suspend fun getHealth(): String = fetcher.call("getHealth",
    null,
    object : TypeReference<String>() {})

  /**
   * Get the highest slot that the node has a snapshot for.
   * @return The highest slot that the node has a snapshot for.
   */
  suspend fun getHighestSnapshotSlot(): SnapshotSlotInfo = fetcher.call("getHighestSnapshotSlot",
      null,
    object : TypeReference<SnapshotSlotInfo>() {})

  /**
   * Returns the identity pubkey for the current node.
   * @return The identity of the current node.
   */
  suspend fun getIdentity(): NodeIdentity =
    fetcher.call("getNodeIdentity",
      null,
      object : TypeReference<NodeIdentity>() {})

  /**
   * Returns the current inflation governor.
   * @return Current inflation governor.
   */
  suspend fun getInflationGovernor(): InflationGovernorInfo =
    fetcher.call("getInflationGovernor",
      null,
      object : TypeReference<InflationGovernorInfo>() {})

  /**
   * Returns the specific inflation values of the one Epoch.
   * @return Current inflation rate.
   */
  suspend fun getInflationRate(): InflationRateInfo =
    fetcher.call("getInflationRate",
      null,
      object : TypeReference<InflationRateInfo>() {})

  /**
   * Returns the inflation / staking reward for a list of addresses for an Epoch.
   * @param addresses An array of accounts to query.
   * @param epoch An epoch for which the reward occurs.
   * @param minContextSlot The minimum slot that the request can be evaluated at.
   * @return Inflation reward for the requested Accounts.
   */
  suspend fun getInflationReward(addresses: List<Address>? = null,
                                 epoch: BigDecimal? = null,
                                 minContextSlot: Long? = null): List<InflationRewardsInfo> =
    fetcher.call("getInflationReward",
      mutableListOf<Any>().apply {
        // When addresses is null it is left out entirely, so the config object shifts to the first
        // positional slot.
        if (addresses != null) {
          add(addresses)
        }
        // The config object is always sent, even when epoch and minContextSlot are both null,
        // because commitment is always put.
        addObject {
          putCommitmentParam()
          putParam("epoch", epoch)
          putMinContextSlotParam(minContextSlot)
        }
      },
      object : TypeReference<List<InflationRewardsInfo>>() {})

  /**
   * Returns the largest accounts, optionally filtered.
   * @param filter Optional filter applied to the accounts.
   * @return The largest accounts.
   */
  suspend fun getLargestAccounts(filter: LargestAccountFilter? = null,
                         ): List<LargestAccountInfo> =
    fetcher.call("getLargestAccounts",
      mutableListOf<Any>().apply {
        addObject {
          putCommitmentParam()
          // Only the filter's value is sent; a null filter passes null here.
          putParam("filter", filter?.value)
        }
      },
      object : TypeReference<List<LargestAccountInfo>>() {})

}
