package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.databind.JsonNode
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.model.SignatureStatus
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RPC(
        val rpcEndpoint: String,
        private val jsonClient: JsonRPCClient = DefaultJsonRPCClient(rpcEndpoint),
        val commitment: Commitment = Commitment.FINALIZED,
        private val transport: Transport? = null,
) : AutoCloseable {
    companion object {
        private val DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL: Duration =
                Duration.ofSeconds(1)

        private val DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT: Duration =
                Duration.ofSeconds(30)
    }

    private val logger: Logger = LoggerFactory.getLogger(RPC::class.java)

    /**
     * Send a transaction to the network and poll for its status at intervals until an error is
     * encountered or the desired commitment level has been achieved.
     *
     * @param transaction - Transaction to be executed
     * @param pollingInterval - Polling interval. default: 1 second
     * @param timeout - Specify a max time to wait to get a response. default: 30 seconds.
     *   Additionally, a transaction can fail with an error message and if not, the response will be
     *   returned after the commitment status of the transaction has been reached (controlled via
     *   [commitment]); otherwise the wait times out with an exception
     * @param onCompletionCallbacks - Callbacks to be executed once the transaction fails with an
     *   error or reaches the desired commitment status.
     * @param onProgressCallbacks - Callbacks to be executed after each poll of transaction status.
     *   Callbacks are passed the latest tracked status of the transaction
     * @return `SignatureStatus` if the transaction was confirmed or throws
     */
    suspend fun executeTransaction(
            transaction: Transaction,
            pollingInterval: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL,
            timeout: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT,
            onCompletionCallbacks: List<suspend (SignatureStatus?) -> Unit> = listOf(),
            onProgressCallbacks: List<suspend (SignatureStatus?) -> Unit> = listOf(),
            skipPreflightCheck: Boolean? = null,
            preFlightCheckCommitment: Commitment? = commitment,
            maxRetries: Int? = 10,
            minContextSlot: Long? = null,
    ): SignatureStatus? {
        // If sending fails, this throws before any polling or callback runs.
        val transactionID =
                sendTransaction(
                        transaction,
                        skipPreflightCheck,
                        preFlightCheckCommitment,
                        maxRetries,
                        minContextSlot
                )

        val response: SignatureStatus? =
                withTimeout(timeout.toMillis()) {
                    var resultStatus: SignatureStatus? = null
                    do {
                        val status = getSignatureStatus(transactionID)

                        // Progress callbacks also see null while the node does not know the
                        // signature yet. A failing callback is logged and skipped so polling
                        // carries on.
                        for (cb in onProgressCallbacks) {
                            try {
                                cb(status)
                            } catch (e: Throwable) {
                                logger.warn(
                                        "Progress callback execution failed for tx $transactionID",
                                        e,
                                )
                            }
                        }

                        if (status != null) {
                            val error: JsonNode? = status.error
                            // Only an exact match with [commitment] ends the loop, so any other
                            // confirmation level keeps polling. An error node that is JSON null
                            // counts as no error.
                            if ((error != null && !error.isNull) ||
                                            (status.confirmationStatus.toCommitment() ==
                                                    commitment)
                            ) {
                                resultStatus = status
                                break
                            }
                        }
                        // delay suspends cancellably, so the timeout can end the wait between
                        // polls.
                        delay(pollingInterval.toMillis())
                    } while (true)
                    resultStatus
                }

        // This is reached only after the loop broke with a status, so response is never null here.
        // Completion callbacks run once each, and a failing callback only logs.
        for (cb in onCompletionCallbacks) {
            try {
                cb(response)
            } catch (e: Throwable) {
                logger.warn("Completion callback execution failed for tx $transactionID", e)
            }
        }

        return response
    }

    override fun close() {
        // transport is optional and is the only thing closed here.
        transport?.close()
    }
}
