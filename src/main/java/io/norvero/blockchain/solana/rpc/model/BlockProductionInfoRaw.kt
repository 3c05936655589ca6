/*
 * Undecoded form in which each identity maps to a plain list of counts.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

data class BlockProductionInfoRaw(
    val byIdentity: Map<Address, List<Long>>,
    val range: BlockProductionInfo.BlockProductionRange
)
