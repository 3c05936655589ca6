/*
 * Pairs a value of type T with the slot of its context.
 */
package io.norvero.blockchain.solana.rpc.model

internal class APIContextResponse<T>(
    val context: Context,
    val value: T
) {
    data class Context(val slot: Long)
}
