/*
 * Tests websocket subscriptions against the test node. withClient gives each test a connected
 * client on its own supervisor scope, with a 20-second limit, and closes both afterwards. transfer
 * signs a System transfer without sending it, so subscriptions for its signature can be opened
 * before it executes. The last test drives WSClient and WSFetcher directly.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.core.program.system.instruction.TransferInstruction
import io.norvero.blockchain.solana.core.program.system.program.addSystemProgramParser
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.WSFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class APISubscriptionClientTest {
    private val rpc = TestNode.rpc()

    /**
     * A System transfer of [amount] lamports from [from] to [to], signed but not yet sent.
     */
    private suspend fun transfer(from: KeyPairSigner, to: Address, amount: ULong): Transaction {
        val bundle = InstructionBundleBuilder.bundleInstructions {
            feePayer(from)
            system.transfer(from = from.publicKey, to = to, amount = amount)
        }
        // The blockhash is fetched here, so the signed transaction has to be executed before that
        // blockhash expires.
        return Transaction.sign(bundle.signers, bundle.bundle, rpc.getLatestBlockHash().blockHash)
    }

    /**
     * Runs [block] with a client connected to the test node, closing it and its scope afterwards.
     */
    private fun withClient(block: suspend (APISubscriptionClient) -> Unit) = runBlocking {
        // SupervisorJob keeps one failing child from cancelling the scope's other coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val client = APISubscriptionClient(endpoint = TestNode.url, coroutineScope = scope, commitment = Commitment.CONFIRMED)
        try {
            client.connect()
            // A notification that never arrives ends the test with a TimeoutCancellationException
            // instead of hanging it.
            withTimeout(20_000) { block(client) }
        } finally {
            // Runs even when the block fails or times out, so neither the connection nor the scope
            // outlives the test.
            client.close()
            scope.cancel()
        }
    }

    @Test
    fun `account, slot and signature subscriptions receive a transfer's notifications`() = withClient { client ->
        val payer = TestNode.fundedSigner(rpc)
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        val tx = transfer(from = payer, to = receiver, amount = 1_000_000UL)
        // Read before sending, so the slot notified after the transfer must be later than this
        // one.
        val startSlot = rpc.getSlot()

        val account = client.subscribeForAccountInfo(receiver)
        val slots = client.subscribeForSlot()
        // The signature is known before sending because the transaction was signed locally, and
        // all three subscriptions are open before it executes.
        val signature = client.subscribeForSignature(tx.transactionID)
        rpc.executeTransaction(tx, pollingInterval = Duration.ofMillis(100))

        val info = account.channel.receive()
        assertEquals(receiver, info.address)
        // The receiver is new, so its balance equals the amount sent.
        assertEquals(1_000_000UL, info.lamports)
        assertTrue(slots.channel.receive().slot > startSlot)
        val status = signature.channel.receive()
        assertTrue(status.error == null || status.error.isNull)
        // The signature subscription ends after its single notification, so the channel closes and
        // receiveCatching yields null.
        assertNull(signature.channel.receiveCatching().getOrNull())
    }

    @Test
    fun `a block subscription that mentions an account receives the parsed transfer`() = withClient { client ->
        val payer = TestNode.fundedSigner(rpc)
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        val parser = TransactionParserBuilder.buildParser { it.addSystemProgramParser() }
        // Opened before sending, and parsed with the System program parser, so the transfer comes
        // back as a TransferInstruction.
        val blocks = client.subscribeForBlock(
            mentionsAccount = receiver,
            parser = parser,
            accountRepository = AddressTableRepositoryNetwork(rpc),
        )
        val sent = TestNode.send(rpc, parser, payer, emptyList()) {
            system.transfer(from = payer.publicKey, to = receiver, amount = 2_000_000UL)
        }

        // single requires exactly one transaction in the notified block.
        val executed = blocks.channel.receive().transactions.single()
        // The block notification and getTransaction must agree on the parsed instructions.
        assertEquals(sent, executed.transaction.instructions)
        val instruction = executed.transaction.instructions.single() as TransferInstruction
        assertEquals(receiver, instruction.to.address)
        assertEquals(2_000_000UL, instruction.lamportsAmount)
    }

    @Test
    fun `closing a subscription or the client ends its channel`() = withClient { client ->
        val slots = client.subscribeForSlot()
        val account = client.subscribeForAccountInfo(KeyPairSigner.generateKeyPairSigner().publicKey)
        // Closing one subscription ends only its own channel; closing the client then ends the
        // rest.
        slots.close()
        assertTrue(slots.channel.isClosedForSend)
        assertFalse(account.channel.isClosedForSend)
        client.close()
        assertTrue(account.channel.isClosedForSend)
    }

    @Test
    fun `a refused subscription or a failing handler fails that call alone`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val ws = WSClient(TestNode.url, coroutineScope = scope)
        ws.connect()
        val error = assertFailsWith<WSClient.WSRPCException> {
            ws.call<Long, Long>(method = "accountSubscribe", params = listOf("not-an-address")) { it }
        }
        // -32602 is the JSON-RPC code for invalid params.
        assertEquals(-32602, error.code)
        // A throwing handler fails only this call; the next call on the same connection still
        // succeeds, and WSFetcher must behave the same way.
        assertFailsWith<WSClient.WSRPCException> { ws.call<Long, Long>(method = "slotSubscribe") { error("unwanted") } }
        ws.call<Long, Long>(method = "slotSubscribe") { it }

        val fetcher = WSFetcher(TestNode.url, coroutineScope = scope)
        fetcher.connect()
        assertFailsWith<WSFetcher.WSRPCException> { fetcher.call<Long, Long>(method = "slotSubscribe") { error("unwanted") } }
        fetcher.call<Long, Long>(method = "slotSubscribe") { it }
        fetcher.close()
        ws.close()
        scope.cancel()
    }
}
