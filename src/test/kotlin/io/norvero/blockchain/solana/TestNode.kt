package io.norvero.blockchain.solana

import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.rpc.RPC
import kotlinx.coroutines.delay

/**
 * The local node the tests run against: SOLANA_RPC_URL, which .ci/run sets after starting the
 * stand-in in stubs/solana-node.
 */
object TestNode {
    val url: String = System.getenv("SOLANA_RPC_URL") ?: "http://127.0.0.1:8899"

    fun rpc(commitment: Commitment = Commitment.CONFIRMED, enableCompression: Boolean = true) =
        RPC(url, commitment = commitment, enableCompression = enableCompression)

    /**
     * A new key pair holding [lamports], airdropped and confirmed.
     */
    suspend fun fundedSigner(rpc: RPC, lamports: Long = 10_000_000_000L): KeyPairSigner {
        val signer = KeyPairSigner.generateKeyPairSigner()
        val signature = rpc.requestAirdrop(signer.publicKey, lamports)
        repeat(50) {
            if (rpc.getSignatureStatus(signature) != null) return signer
            delay(100)
        }
        error("Airdrop $signature was not confirmed")
    }
}
