/*
 * Runs the RPC client against a live test node. It covers account reads under both compression
 * settings, cancellation, chain and node queries, a transfer executed and read back through
 * several endpoints, simulation of signed and unsigned transactions, and a v0 transfer through a
 * lookup table the test creates and extends. Receivers are new keys, so assertions on their
 * balances and histories see only the test's own transactions.
 */
package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.core.AccountNotFoundException
import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.AddressLookupTableProgram
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.addressLookupTable
import io.norvero.blockchain.solana.core.program.memo.program.addMemoParser
import io.norvero.blockchain.solana.core.program.memo.program.memo
import io.norvero.blockchain.solana.core.program.system.instruction.TransferInstruction
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.program.system.program.addSystemProgramParser
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.core.transaction.TransactionVersion
import io.norvero.blockchain.solana.rpc.model.ProgramAccountFilter
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class RPCTest {
    private val rpc = TestNode.rpc()
    /**
     * getTransaction, getBlock and parseLogs use this parser to turn instructions into typed ones
     * such as TransferInstruction.
     */
    private val parser = TransactionParserBuilder.buildParser {
        it.addSystemProgramParser()
        it.addMemoParser()
    }

    @Test
    fun `account reads with and without compression`() = runBlocking {
        val owner = TestNode.fundedSigner(rpc, lamports = 2_000_000_000L).publicKey
        // Never funded, so no account exists for it.
        val missing = KeyPairSigner.generateKeyPairSigner().publicKey
        for (compressed in listOf(true, false)) {
            val client = TestNode.rpc(enableCompression = compressed)
            val info = client.getAccountInfo(owner)
            assertEquals(2_000_000_000UL, info.lamports)
            assertEquals(SystemProgram.programID, info.owner)
            // 2,000,000,000 lamports at 9 decimals is 2 SOL, and the balance keeps all nine
            // places.
            assertEquals(BigDecimal("2.000000000"), client.getBalance(owner).balance)
            // Missing accounts are left out of the map rather than mapped to null.
            assertEquals(setOf(owner), client.getMultipleAccountsInfo(listOf(owner, missing)).keys)
            // A single read of a missing account throws instead of returning null.
            assertFailsWith<AccountNotFoundException> { client.getAccountInfo(missing) }
        }
        // 1000 addresses make 10 requests, shared by no more workers than the concurrency
        val workers = coroutineScope { multipleAccountsInfoResults(List(1000) { missing }, 4, listOf(mapOf("encoding" to "base64")), rpc) }
        assertEquals(4, workers.size)
    }

    @Test
    fun `a cancelled call ends in the cancellation`() = runBlocking<Unit> {
        // withTimeout(1) cancels after one millisecond. Its TimeoutCancellationException is a
        // CancellationException, which must reach the caller without being wrapped.
        assertFailsWith<CancellationException> { withTimeout(1) { TestNode.rpc().getSlot() } }
    }

    @Test
    fun `chain and node queries`() = runBlocking {
        // Read first, so the epoch's absolute slot, read later, can only be equal or higher.
        val slot = rpc.getSlot()
        assertTrue(rpc.getBlockHeight() >= 0)
        assertTrue(rpc.isBlockHashValid(rpc.getLatestBlockHash().blockHash))
        val epoch = rpc.getEpochInfo()
        assertTrue(epoch.absoluteSlot >= slot.toULong())
        assertEquals(epoch.slotsInEpoch.toLong(), rpc.getEpochSchedule().slotsPerEpoch.toLong())
        assertTrue(rpc.getVersion().solanaCore.isNotEmpty())
        val identity = rpc.getIdentity().identity
        // The node's own identity must appear in the current leader schedule with at least one
        // slot.
        assertTrue(rpc.getLeaderSchedule()!!.getValue(identity).isNotEmpty())
        // A far epoch has no schedule, a block not held no commitment, an address no reward
        assertEquals(null, rpc.getLeaderSchedule(epochSlot = BigDecimal(1_000_000_000L)))
        assertEquals(null, rpc.getBlockCommitment(slot + 1_000_000L).commitment)
        assertEquals(listOf(null), rpc.getInflationReward(listOf(identity)))
        // The feature set is a u32
        assertEquals(rpc.getVersion().featureSet, rpc.getClusterNodes().single().featureSet)
        // Starting at the slot read above with limit 1, only that slot comes back, so that slot
        // must hold a block.
        assertEquals(listOf(slot), rpc.getBlocksWithLimit(slot, limit = 1))
        assertTrue(rpc.getStakeMinimumDelegation() > 0)
        assertTrue(rpc.getLargestAccounts().isNotEmpty())
    }

    @Test
    fun `a transfer executed, then read back`() = runBlocking {
        val payer = TestNode.fundedSigner(rpc)
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        val status = rpc.buildAndExecuteTransaction {
            feePayer(payer)
            system.transfer(from = payer.publicKey, to = receiver, amount = 1_000_000UL)
            memo.addMemo("hello")
        }
        assertTrue(status.isSuccessful)

        val executed = assertNotNull(rpc.getTransaction(status.signature, parser))
        assertTrue(executed.fee > BigDecimal.ZERO)
        // 1,000,000 lamports is 0.001 SOL, reported with nine decimals.
        assertEquals(listOf(BigDecimal("0.001000000")), executed.getSOLBalanceChangesByOwner(receiver))
        val payerChange = executed.getSOLBalanceChangesByOwner(payer.publicKey).single()
        // compareTo is used rather than equals, because BigDecimal equals also compares scale, and
        // 0.001 has fewer places than the reported change. With a fee of 0.000005, for example,
        // the expected change is -0.001005.
        assertEquals(0, payerChange.compareTo(executed.fee.add(BigDecimal("0.001")).negate()))
        val transfer = executed.transaction.bundle.instructions.filterIsInstance<TransferInstruction>().single()
        assertEquals(1_000_000UL, transfer.lamportsAmount)
        assertTrue(executed.parseLogs(parser).logs.first().success == true)

        assertNotNull(rpc.getSignatureStatuses(listOf(status.signature))[status.signature])
        // The receiver is new, so this transfer is its only signature.
        assertEquals(status.signature, rpc.getSignaturesForAddress(receiver).single().signature)
        val block = assertNotNull(rpc.getBlock(status.slot, parser, rewards = false))
        // The block can hold other transactions, so the one with a transfer is picked; single()
        // requires exactly one.
        val inBlock = block.transactions.single { tx -> tx.transaction.bundle.instructions.any { it is TransferInstruction } }
        assertEquals(executed.timestamp.slot, inBlock.timestamp.slot)
    }

    @Test
    fun `simulation returns accounts, failures surface their error`() = runBlocking {
        val payer = TestNode.fundedSigner(rpc)
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        val bundle = InstructionBundleBuilder.bundleInstructions {
            feePayer(payer)
            system.transfer(from = payer.publicKey, to = receiver, amount = 5_000_000UL)
        }
        val signed = Transaction.sign(listOf(payer), bundle.bundle, rpc.getLatestBlockHash().blockHash)
        // Simulation returns the receiver's post-state without committing it.
        val simulated = rpc.simulateSignedTransaction(signed, accounts = listOf(receiver))
        // Passes when there is no error object or when the error is a null value.
        assertTrue(simulated?.error?.isNull ?: true)
        assertEquals(5_000_000UL, simulated?.accounts?.single()?.lamports)
        // The simulated transfer was not committed, so the receiver still has no account.
        assertFailsWith<AccountNotFoundException> { rpc.getAccountInfo(receiver) }

        val tooMuch = InstructionBundleBuilder.bundleInstructions {
            feePayer(payer)
            // 10^12 lamports is 1000 SOL, more than the payer is expected to hold.
            system.transfer(from = payer.publicKey, to = receiver, amount = 1_000_000_000_000UL)
        }
        assertFalse(rpc.simulateNonSignedTransaction(tooMuch.bundle)?.error?.isNull ?: true)
        // Executing the same transfer fails at submission, and the exception names the
        // sendTransaction method.
        val refused = assertFailsWith<Fetcher.RPCException> {
            rpc.buildAndExecuteTransaction {
                feePayer(payer)
                system.transfer(from = payer.publicKey, to = receiver, amount = 1_000_000_000_000UL)
            }
        }
        assertEquals("sendTransaction", refused.method)
    }

    @Test
    fun `v0 transaction through a lookup table`() = runBlocking {
        val authority = TestNode.fundedSigner(rpc)
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        // Assigned inside the builder from createLookupTable's return value, before the next
        // transaction uses it.
        var tableAddress = authority.publicKey
        rpc.buildAndExecuteTransaction {
            feePayer(authority)
            tableAddress = addressLookupTable.createLookupTable(authority.publicKey, authority.publicKey, rpc.getSlot().toULong())
        }
        rpc.buildAndExecuteTransaction {
            feePayer(authority)
            addressLookupTable.extendLookupTable(tableAddress, authority.publicKey, authority.publicKey, listOf(receiver))
        }
        // Matches lookup tables whose data holds the authority's 32 bytes at offset 22. The
        // authority is a new key, so only this test's table is found.
        val byAuthority = ProgramAccountFilter.MemcmpFilter(22, authority.publicKey.toByteArray())
        assertEquals(
            listOf(tableAddress),
            rpc.getProgramAccountsInfo(AddressLookupTableProgram.programID, listOf(byAuthority)).map { it.address },
        )

        val table = rpc.getAccount(tableAddress, AddressLookupTableAccount)
        assertEquals(listOf(receiver), table.addresses)
        val status = rpc.buildAndExecuteTransaction {
            feePayer(authority)
            // Using the table makes the receiver load through it, so the transaction is V0.
            useAddressTableAccount(table)
            system.transfer(from = authority.publicKey, to = receiver, amount = 1_000_000UL)
        }
        val executed = assertNotNull(rpc.getTransaction(status.signature, parser))
        assertEquals(TransactionVersion.V0, executed.transaction.version)
        // The receiver appears among the addresses loaded as writable from the table.
        assertEquals(listOf(receiver), executed.meta?.loadedAddresses?.writable)
        assertEquals(receiver, executed.transaction.bundle.instructions.filterIsInstance<TransferInstruction>().single().to.address)
        assertEquals(1_000_000UL, rpc.getAccountInfo(receiver).lamports)
    }
}
