/*
 * Pairs a slot with a wall-clock instant and orders values by slot first, using the instant only
 * when slots are equal.
 */
package io.norvero.blockchain.solana.rpc.model

import java.time.Instant
import java.util.Comparator

import kotlin.comparisons.compareBy

data class ChainTimestamp(val slot: Long, val timestamp: Instant): Comparable<ChainTimestamp> {
    /**
     * Stamps the slot with the current time, so two values for slot 5 compare by creation moment.
     */
    constructor(slot: Long) : this(slot, Instant.now())

    override fun compareTo(other: ChainTimestamp): Int {
        return COMPARATOR.compare(this, other)
    }

    private companion object {
        // Orders by slot first, then by wall-clock timestamp
        val COMPARATOR: Comparator<ChainTimestamp> = compareBy({ it.slot }, { it.timestamp })
    }
}
