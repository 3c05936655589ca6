/*
 * Holds epoch counters as unsigned ULong values; transactionCount defaults to null, so it may be
 * absent.
 */
package io.norvero.blockchain.solana.rpc.model

data class EpochInfo(
        val absoluteSlot: ULong,
        val blockHeight: ULong,
        val epoch: ULong,
        val slotIndex: ULong,
        val slotsInEpoch: ULong,
        val transactionCount: ULong? = null
)
