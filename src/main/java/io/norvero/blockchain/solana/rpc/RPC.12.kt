package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.PreparedInstructionBundle
import io.norvero.blockchain.solana.core.transaction.Transaction
import java.time.Duration

class RPC(private val commitment: Commitment) : AutoCloseable {
    companion object {
        /**
         * The default interval between polls of the transaction status during execution. See
         *  [executeTransaction]
         *
         *  1 second seems fairly reasonable, gives the transaction plenty of time to settle, while still
         *  being responsive to the happy path.
         */
        val DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL: Duration = Duration.ofSeconds(1)

        /**
         *  The default maximum time to wait for a transaction to be (non-erred) confirmed during confirmation polling. See
         *  [executeTransaction]
         *  10 seconds is fastish, but you probably want to start by failing quickly. These timeouts are meant to be shortish and made
         *  configurable. They are not inherently long-running ops
         */
        val DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT: Duration = Duration.ofSeconds(10)
    }

    /**
     * Build a transaction and send it to the Solana network.
     *
     * This function will send a transaction to the network and return the signature of the transaction. The transaction
     * will be signed by the signers of the built bundle and the [additionalSigners] prior to sending. If the bundle has
     * no durable nonce, the latest block hash is used.
     *
     * @param skipPreflightCheck Whether to skip any preflight transaction checks by the node.
     * @param preFlightCheckCommitment The desired commitment state at which the preflight check will be performed.
     * Defaults to the commitment of this RPC.
     * @param maxRetries The maximum number of times a node can retry transaction send after it has been accepted.
     * @param minContextSlot The minimum slot used when fetching the latest block hash and sending the transaction
     * @param additionalSigners Signers added to those of the built bundle
     * @param builder The builder lambda to instruct RPC with
     * @return A [Pair] containing the transaction [Signature] and the results of the lambda builder {[PreparedInstructionBundle]}
     */
    suspend fun buildAndSendTransaction(
        skipPreflightCheck: Boolean? = null,
        preFlightCheckCommitment: Commitment? = commitment,
        maxRetries: Int? = 10,
        minContextSlot: Long? = null,
        additionalSigners: List<Signer> = listOf(),
        builder: suspend InstructionBundleBuilder.() -> Unit,
    ): Pair<Signature, PreparedInstructionBundle> {
        // If the builder throws, nothing is sent and no block hash is fetched.
        val bundle = InstructionBundleBuilder.bundleInstructions { builder() }
        // The bundle's own signers come first, followed by additionalSigners in their given order.
        val allSigners = bundle.signers + additionalSigners
        // A durable nonce, when the bundle has one, replaces the recent block hash, so the network
        // fetch is skipped. Otherwise minContextSlot also bounds the block hash lookup.
        val blockhash =  bundle.durableNonce ?: getLatestBlockHash(minContextSlot).blockHash
        // The block hash is part of the signed message, so signing can only happen once it is
        // chosen.
        val tx = Transaction.sign(allSigners, bundle.bundle, blockhash)
        // This returns once the node accepts the send and does not wait for confirmation. A null
        // preflight commitment is passed through as given, not replaced by this RPC's commitment.
        val sig = sendTransaction(
            tx,
            skipPreflightCheck,
            preFlightCheckCommitment,
            maxRetries,
            minContextSlot,
        )

        return Pair(sig, bundle)
    }
}
