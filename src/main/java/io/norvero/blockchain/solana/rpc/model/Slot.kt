/*
 * Pairs slot, parent and root numbers with a chain timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

public data class Slot(override val timestamp: ChainTimestamp, val parent: Long, val root: Long, val slot: Long) :
    ChainTimestampable
