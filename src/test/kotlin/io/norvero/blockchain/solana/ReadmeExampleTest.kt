/*
 * Runs the README example against the test node: it airdrops to a new payer, transfers part of
 * that to a new address and checks the receiver's balance.
 */
package io.norvero.blockchain.solana

import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.rpc.RPC
import java.math.BigDecimal
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The README's example, as written there.
 */
class ReadmeExampleTest {
    @Test
    fun `connect, airdrop, transfer, read the balance`() = runBlocking {
        val rpc = RPC(TestNode.url, commitment = Commitment.CONFIRMED)
        val payer = KeyPairSigner.generateKeyPairSigner()
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey

        val airdrop = rpc.requestAirdrop(payer.publicKey, 1_000_000_000L)
        // Polls every 100 ms, with no limit, until the node reports a status for the airdrop,
        // because the transfer needs the payer to be funded first.
        while (rpc.getSignatureStatus(airdrop) == null) delay(100)

        val status = rpc.buildAndExecuteTransaction {
            feePayer(payer)
            system.transfer(from = payer.publicKey, to = receiver, amount = 250_000_000UL)
        }
        println("transfer ${status.signature}: ${status.confirmationStatus}")
        println("receiver holds ${rpc.getBalance(receiver).balance} SOL")
        // compareTo ignores scale, so BigDecimal 0.25 matches the 250,000,000 lamports sent,
        // however many decimals the balance carries.
        assertEquals(0, rpc.getBalance(receiver).balance.compareTo(BigDecimal("0.25")))
    }
}
