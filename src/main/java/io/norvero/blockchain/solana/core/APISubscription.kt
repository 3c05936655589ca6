package io.norvero.blockchain.solana.core

/**
 * One open subscription: its notifications arrive on [channel] until it is closed.
 */
class APISubscription<T, META : Any>(private val handle: APISubscriptionClient.SubscriptionHandle<T, META>) {
    val channel get() = handle.channel
    val meta get() = handle.meta
    val id get() = handle.id

    /**
     * Ends this subscription's channel only; other subscriptions on the same client stay open.
     */
    suspend fun close() = handle.close()
}
