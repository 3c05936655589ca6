/*
 * Holds the same three slot numbers as Slot, but with no timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

public data class SlotRaw(val parent: Long, val root: Long, val slot: Long)
