/*
 * Block production per validator identity over a slot range, tagged with a chain timestamp. Each
 * validator's leader slots and produced blocks are kept as named fields.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

data class BlockProductionInfo(
    override val timestamp: ChainTimestamp,
    val byIdentity: Map<Address, ValidatorProduction>,
    val range: BlockProductionRange
) : ChainTimestampable {

    data class BlockProductionRange(
        val firstSlot: Long,
        val lastSlot: Long
    )

    data class ValidatorProduction(
        val leaderSlots: Long,
        val blocksProduced: Long
    )
}
