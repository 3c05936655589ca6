/*
 * Runs a suspending block up to the given number of attempts, logging each failure and pausing
 * between tries, and rethrows the last failure once all attempts fail.
 */
package io.norvero.blockchain.solana.util

import java.time.Duration
import kotlin.reflect.KClass
import kotlinx.coroutines.delay
import org.slf4j.Logger

public suspend fun <T> retryWithDelay(
    tries: Int,
    retryDelay: Duration,
    message: String,
    logger: Logger,
    passthroughExceptions: List<KClass<*>> = emptyList(),
    block: suspend () -> T,
): T {
    require(tries > 0) { "tries must be positive" }
    var attempts = 0
    var lastException: Exception? = null
    while (attempts < tries) {
        try {
            attempts++
            return block()
        } catch (e: Exception) {
            // Listed exception types skip logging, delay and further attempts, and propagate at
            // once.
            if (passthroughExceptions.any { it.isInstance(e) }) {
                throw e
            }
            logger.warn("Attempt $attempts failed while trying to $message, sleeping for $retryDelay: ${e.message}", e)
            delay(retryDelay.toMillis())
            lastException = e
        }
    }
    // Reached only after every attempt failed, so lastException is non-null here.
    throw lastException!!
}
