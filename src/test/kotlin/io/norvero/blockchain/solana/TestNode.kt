package io.norvero.blockchain.solana

import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.rpc.RPC
import java.time.Duration
import kotlinx.coroutines.delay
import kotlin.test.assertTrue

/**
 * The local node the tests run against: SOLANA_RPC_URL, which .ci/run sets after starting the
 * stand-in in stubs/solana-node.
 */
object TestNode {
    /**
     * Falls back to the usual local validator RPC port when the variable is unset.
     */
    val url: String = System.getenv("SOLANA_RPC_URL") ?: "http://127.0.0.1:8899"

    fun rpc(commitment: Commitment = Commitment.CONFIRMED, enableCompression: Boolean = true) =
        RPC(url, commitment = commitment, enableCompression = enableCompression)

    /**
     * A new key pair holding [lamports], airdropped and confirmed.
     */
    suspend fun fundedSigner(rpc: RPC, lamports: Long = 10_000_000_000L): KeyPairSigner {
        val signer = KeyPairSigner.generateKeyPairSigner()
        val signature = rpc.requestAirdrop(signer.publicKey, lamports)
        // Up to 50 polls 100 ms apart, about five seconds, before failing.
        repeat(50) {
            if (rpc.getSignatureStatus(signature) != null) return signer
            delay(100)
        }
        error("Airdrop $signature was not confirmed")
    }

    /**
     * Sends one transaction paid by [payer], asserts it succeeded, and returns its instructions as
     * the node gives them back, parsed.
     */
    suspend fun send(
        rpc: RPC,
        parser: TransactionParser,
        payer: Signer,
        signers: List<Signer>,
        instructions: InstructionBundleBuilder.() -> Unit,
    ): List<ProgramInstruction> {
        val status = rpc.buildAndExecuteTransaction(pollingInterval = Duration.ofMillis(100)) {
            feePayer(payer)
            // Signers besides the fee payer, for instructions whose accounts must also sign.
            signers.forEach { addSigner(it) }
            instructions()
        }
        assertTrue(status.isSuccessful)
        // Reads the transaction back from the node, so callers compare against what was stored
        // rather than what was built.
        return rpc.getTransaction(status.signature, parser)!!.transaction.instructions
    }
}
