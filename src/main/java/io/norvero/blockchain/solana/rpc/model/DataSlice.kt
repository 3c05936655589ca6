/*
 * Pairs an offset and a length as Long values, with no check on sign or range.
 */
package io.norvero.blockchain.solana.rpc.model

data class DataSlice(
        val offset: Long,
        val length: Long
)
