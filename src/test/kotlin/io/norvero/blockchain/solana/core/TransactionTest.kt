/*
 * Runs the transaction pipeline with no node. Instructions are bundled with
 * InstructionBundleBuilder, signed against a fixed block hash, encoded, and decoded back through a
 * parser for the System, Memo and Compute Budget programs. Lookup tables come from memory, through
 * AddressTableRepositoryStub or a repository over a list, so v0 messages can be resolved on
 * decoding. The last test shows attachSignatures refusing a signature made by a key other than the
 * one it is attributed to.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount
import io.norvero.blockchain.solana.core.program.computebudget.instruction.SetComputeUnitPriceInstruction
import io.norvero.blockchain.solana.core.program.computebudget.program.addComputeBudgetParser
import io.norvero.blockchain.solana.core.program.memo.instruction.MemoInstruction
import io.norvero.blockchain.solana.core.program.memo.program.addMemoParser
import io.norvero.blockchain.solana.core.program.memo.program.memo
import io.norvero.blockchain.solana.core.program.system.instruction.TransferInstruction
import io.norvero.blockchain.solana.core.program.system.program.addSystemProgramParser
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.core.transaction.TransactionVerificationException
import io.norvero.blockchain.solana.core.transaction.TransactionVersion
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TransactionTest {
    /**
     * A fresh key, so no assertion depends on particular key bytes.
     */
    private val payer = KeyPairSigner.generateKeyPairSigner()
    /**
     * Only compared after decoding, since nothing is sent.
     */
    private val blockHash = BlockHash(ByteArray(32) { it.toByte() })
    private val parser = TransactionParserBuilder.buildParser {
        it.addSystemProgramParser()
        it.addMemoParser()
        it.addComputeBudgetParser()
    }

    /**
     * Adds a 1000-microlamport priority fee, one 42-lamport transfer from the payer to each
     * receiver, and a memo "paid". Decoding must give each of these back as a typed instruction.
     */
    private suspend fun bundle(receivers: List<Address>, tables: List<AddressLookupTableAccount> = emptyList()) =
        InstructionBundleBuilder.bundleInstructions {
            feePayer(payer)
            useAddressTableAccounts(tables)
            setPriorityFees(microLamports = 1_000L)
            receivers.forEach { system.transfer(from = payer.publicKey, to = it, amount = 42UL) }
            memo.addMemo("paid")
        }

    /**
     * getAddressTable throws unless exactly one table has the address. getAddressTables returns
     * all tables keyed by address, whatever is asked.
     */
    private fun repository(tables: List<AddressLookupTableAccount>) = object : AddressTableAccountRepository {
        override suspend fun getAddressTable(address: Address) = tables.single { it.address == address }
        override suspend fun getAddressTables(addresses: List<Address>) = tables.associateBy { it.address }
    }

    @Test
    fun `legacy transaction signed, encoded, decoded and parsed`() = runBlocking {
        val receiver = KeyPairSigner.generateKeyPairSigner().publicKey
        // No lookup tables are given, so the result is a legacy transaction.
        val signed = Transaction.sign(listOf(payer), bundle(listOf(receiver)).bundle, blockHash)
        assertEquals(TransactionVersion.LEGACY, signed.version)

        val decoded = Transaction.decodeTransaction(signed.encode(), parser, AddressTableRepositoryStub)
        assertEquals(signed.transactionID, decoded.transactionID)
        assertEquals(blockHash, decoded.blockHash)
        val instructions = decoded.instructions
        assertEquals(1_000L, instructions.filterIsInstance<SetComputeUnitPriceInstruction>().single().microLamports)
        assertEquals(receiver, instructions.filterIsInstance<TransferInstruction>().single().to.address)
        assertEquals("paid", instructions.filterIsInstance<MemoInstruction>().single().memo)
        // extractTransactionID works on the raw bytes alone, with no parser or repository, and
        // must agree.
        assertEquals(signed.transactionID, Transaction.extractTransactionID(signed.encode()))
    }

    @Test
    fun `v0 transaction whose accounts run past index 127`() = runBlocking {
        // With 130 table entries, lookup indexes reach 129 and account indexes pass 127, beyond a
        // signed byte's range.
        val receivers = List(130) { KeyPairSigner.generateKeyPairSigner().publicKey }
        val table = AddressLookupTableAccount(
            address = KeyPairSigner.generateKeyPairSigner().publicKey,
            timestamp = ChainTimestamp(0L),
            metadata = AddressLookupTableAccount.Metadata(1u, ULong.MAX_VALUE, 0UL, 0, payer.publicKey),
            padding = 0,
            addresses = receivers,
        )
        val signed = Transaction.sign(listOf(payer), bundle(receivers, listOf(table)).bundle, blockHash)
        assertEquals(TransactionVersion.V0, signed.version)

        val decoded = Transaction.decodeTransaction(signed.encode(), parser, repository(listOf(table)))
        assertEquals(TransactionVersion.V0, decoded.version)
        // Compared as sets; every receiver must come back through the table lookup on decoding.
        assertEquals(receivers.toSet(), decoded.instructions.filterIsInstance<TransferInstruction>().map { it.to.address }.toSet())
    }

    @Test
    fun `a signature from another key is refused`() = runBlocking<Unit> {
        val prepared = bundle(listOf(KeyPairSigner.generateKeyPairSigner().publicKey)).bundle
        val message = Transaction.encodeMessage(prepared, blockHash).data
        val stranger = KeyPairSigner.generateKeyPairSigner().sign(message)
        // The stranger signed the exact message bytes, but the signature is attributed to the
        // payer's key, so checking it against that key fails.
        val forged = AuthoredSignature(payer.publicKey, stranger.signature)
        assertFailsWith<TransactionVerificationException> {
            Transaction.attachSignatures(listOf(forged), prepared, blockHash)
        }
    }
}
