package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.BlockCommitment
import io.norvero.blockchain.solana.rpc.model.BlockProductionInfo
import io.norvero.blockchain.solana.rpc.model.BlockProductionInfoRaw
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import java.time.Instant

class RPC(
  private val fetcher: Fetcher
) : AutoCloseable {

  /**
   * Closing the RPC also closes the fetcher it was given.
   */
  override fun close() {
    fetcher.close()
  }

  // BLOCK METHODS

  /**
   * Returns commitment levels for the particular block
   */
  suspend fun getBlockCommitment(
    blockNumber: Long
  ) : BlockCommitment =
    fetcher.call("getBlockCommitment", listOf(blockNumber))

  /**
   * Returns the current block height of the node
   */
  suspend fun getBlockHeight(
    minContextSlot: Long? = null
  ) : Long =
    fetcher.call("getBlockHeight", buildList<Any?> {
      addObject {
        putCommitmentParam()
        putParam("minContextSlot", minContextSlot)
      }
    })

  /**
   * Returns recent block production information from the current or previous epoch
   */
  suspend fun getBlockProduction(
    identity: Address? = null,
    firstSlot: Long? = null,
    lastSlot: Long? = null
  ) : BlockProductionInfo {
    // The range is sent only when firstSlot is given, so a lastSlot passed without a firstSlot is
    // ignored.
    val range = firstSlot?.let {
      mapOf("firstSlot" to firstSlot, "lastSlot" to lastSlot)
    }

    val raw = fetcher.call<APIContextResponse<BlockProductionInfoRaw>>("getBlockProduction", buildList<Any?> {
      addObject {
        putCommitmentParam()
        putParam("identity", identity)
        putParam("range", range)
      }
    })

    // The slot comes from the node, but the time is the local clock when the response is handled,
    // not block time.
    val context = ChainTimestamp(raw.context.slot, Instant.now())

    // Each byIdentity entry is read by position, so a list with fewer than two values throws.
    return BlockProductionInfo(
      context,
      raw.value.byIdentity.mapValues { (_, values) ->
        BlockProductionInfo.ValidatorProduction(values[0], values[1])
      },
      raw.value.range
    )
  }

  /**
   * Returns the block slots starting at [startSlot], optionally up to [endSlot]
   */
  suspend fun getBlocks(
    startSlot: Long,
    endSlot: Long? = null
  ) : List<Long> =
    fetcher.call("getBlocks", buildList<Any?> {
      // Parameters are positional, so startSlot must stay first and the config object last.
      add(startSlot)
      addNullable(endSlot)
      addObject { putCommitmentParam() }
    })

  /**
   * Returns the block slots starting at [startSlot], optionally at most [limit] of them
   */
  suspend fun getBlocksWithLimit(
    startSlot: Long,
    limit: Long? = null
  ) : List<Long> =
    fetcher.call("getBlocksWithLimit", buildList<Any?> {
      add(startSlot)
      addNullable(limit)
      addObject { putCommitmentParam() }
    })
}
