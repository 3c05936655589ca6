package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstructionBundle
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.model.SignatureStatus
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResult
import java.time.Duration
import java.util.Base64

class RPC(private val commitment: Commitment) : AutoCloseable {
    companion object {
        /**
         * With these defaults, confirmation is polled about once a second, for up to roughly 30
         * attempts.
         */
        val DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL: Duration = Duration.ofSeconds(1)
        val DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT: Duration = Duration.ofSeconds(30)
    }

    /**
     * Preflight runs at the client's own commitment unless the caller overrides it.
     */
    suspend fun buildAndExecuteTransaction(
        pollingInterval: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL,
        timeout: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT,
        skipPreflightCheck: Boolean? = null,
        preFlightCheckCommitment: Commitment? = commitment,
        maxRetries: Int? = 10,
        minContextSlot: Long? = null,
        additionalSigners: List<Signer> = emptyList(),
        builder: suspend InstructionBundleBuilder.() -> Unit,
    ): SignatureStatus = InstructionBundleBuilder.bundleInstructions { builder() }.let { bundle ->
        val allSigners = bundle.signers + additionalSigners
        // A durable nonce takes priority, and the latest-blockhash RPC call is made only when the
        // bundle has none.
        executeTransaction(
            transaction =
                Transaction.sign(
                    signers = allSigners,
                    instructions = bundle.bundle,
                    // if the bundle has a nonce instruction pull the nonce out as the blockhash to use
                    recentBlockHash = bundle.durableNonce ?: (getLatestBlockHash(minContextSlot).blockHash),
                ),
            pollingInterval = pollingInterval,
            timeout = timeout,
            skipPreflightCheck = skipPreflightCheck,
            preFlightCheckCommitment = preFlightCheckCommitment,
            maxRetries = maxRetries,
            onProgress = bundle.onProgress,
            onCompletion = bundle.onCompletion,
        ) as SignatureStatus
    }

    suspend fun simulateNonSignedTransaction(
        bundle: ProgramInstructionBundle,
        accounts: List<Address> = emptyList(),
        minContextSlot: Long? = null,
    ): TransactionSimulationResult? {
        // An unsigned bundle has no signatures to check, so verification is off and the node
        // substitutes a current blockhash; Solana's simulateTransaction rejects sigVerify and
        // replaceRecentBlockhash both set to true.
        val encoded = Base64.getEncoder().encodeToString(encodeNonSignedTransaction(bundle))
        return doSimulateTransaction(
            body = encoded,
            sigVerify = false,
            replaceRecentBlockHash = true,
            accounts = accounts,
            minContextSlot = minContextSlot,
        )
    }

    suspend fun simulateSignedTransaction(
        transaction: Transaction,
        accounts: List<Address> = emptyList(),
        minContextSlot: Long? = null,
    ): TransactionSimulationResult? {
        // Replacing the blockhash would invalidate the signatures, so a signed transaction keeps
        // its own and is verified instead.
        val encoded = Base64.getEncoder().encodeToString(transaction.encode())
        return doSimulateTransaction(
            body = encoded,
            sigVerify = true,
            replaceRecentBlockHash = false,
            accounts = accounts,
            minContextSlot = minContextSlot,
        )
    }

}
