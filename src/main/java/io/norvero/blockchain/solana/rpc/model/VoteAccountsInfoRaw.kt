/*
 * Holds vote-account lists as Jackson reads them, with keys taken from nodePubkey and votePubkey
 * and credits as bare number lists; toModel turns them into VoteAccountsInfo, one account at a
 * time.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

import io.norvero.blockchain.solana.core.Address

data class VoteAccountsInfoRaw(
  val current: List<VoteAccountRaw>,
  val delinquent: List<VoteAccountRaw>
) {
  data class VoteAccountRaw(
    val activatedStake: Long,
    val commission: Int,
    val epochCredits: List<List<Long>>,
    val epochVoteAccount: Boolean,
    val lastVote: Long,
    @JsonProperty("nodePubkey") val nodePublicKey: Address,
    val rootSlot: Long,
    @JsonProperty("votePubkey") val votePublicKey: Address
  ) {
    fun toModel(): VoteAccountsInfo.VoteAccount {
      // Each raw entry is [epoch, credits, previousCredits]
      val epochCredits = epochCredits.map {
        // An inner list with fewer than three values throws IndexOutOfBoundsException, and any
        // values past the third are dropped.
        VoteAccountsInfo.EpochCredits(it[0], it[1], it[2])
      }

      return VoteAccountsInfo.VoteAccount(
        activatedStake,
        commission,
        epochCredits,
        epochVoteAccount,
        lastVote,
        nodePublicKey,
        rootSlot,
        votePublicKey
      )
    }
  }

  /**
   * Converts each list separately and keeps each list's order; an empty list stays empty.
   */
  fun toModel(): VoteAccountsInfo {
    val current = current.map { it.toModel() }
    val delinquent = delinquent.map { it.toModel() }
    return VoteAccountsInfo(current, delinquent)
  }
}
