/*
 * Typed vote-account data, split into current and delinquent lists and built by
 * VoteAccountsInfoRaw.toModel from the raw JSON shape.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

data class VoteAccountsInfo(
  val current: List<VoteAccount>,
  val delinquent: List<VoteAccount>
) {
  data class VoteAccount(
    val activatedStake: Long,
    val commission: Int,
    val epochCredits: List<EpochCredits>,
    val epochVoteAccount: Boolean,
    val lastVote: Long,
    val nodePublicKey: Address,
    val rootSlot: Long,
    val votePublicKey: Address
  )

  /**
   * One credits record per epoch, filled by position from a three-number raw entry.
   */
  data class EpochCredits(
    val epoch: Long,
    val credits: Long,
    val previousCredits: Long
  )
}
