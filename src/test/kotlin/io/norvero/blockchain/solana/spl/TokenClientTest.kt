/*
 * Drives TokenClient's Token-2022 helpers against a test node holding two preloaded mints, one
 * with a transfer fee and one with a transfer hook. Each test funds a new payer, creates
 * associated token accounts and mints into them with the fixed mint authority. It then checks
 * TokenClient's computed amounts or resolved accounts against what the Token-2022 program does
 * when the transaction runs. send returns only the Token-2022 instructions parsed from the
 * executed transaction, and the tests index into that list.
 */
package io.norvero.blockchain.solana.spl

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.spl.program.ata.AssociatedTokenAccount.getAssociatedTokenAccountAddress
import io.norvero.blockchain.solana.spl.program.ata.program.associatedTokenAccount
import io.norvero.blockchain.solana.spl.program.token2022.account.Mint2022
import io.norvero.blockchain.solana.spl.program.token2022.account.Token2022Account
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeAmount
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeConfig
import io.norvero.blockchain.solana.spl.program.token2022.instruction.HarvestWithheldTokensToMintInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.TransferCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.UIAmountToAmountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.spl.program.token2022.program.addToken2022Parser
import io.norvero.blockchain.solana.spl.program.token2022.program.token2022
import io.norvero.blockchain.solana.spl.token.TokenClient
import io.norvero.blockchain.solana.spl.token.UnifiedMint
import io.norvero.blockchain.solana.spl.token.decodeMint
import io.norvero.blockchain.solana.spl.token.findExtension
import io.norvero.blockchain.solana.vendor.TweetNaclFast
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * TokenClient's transfer fee and transfer hook jobs on the Token-2022 mints preloaded from
 * src/test/resources/accounts.
 */
class TokenClientTest {
    private val rpc = TestNode.rpc()
    private val client = TokenClient(rpc)
    private val parser = TransactionParserBuilder.buildParser { it.addToken2022Parser() }
    private val program = Token2022Program.programID

    /** Mint authority of the preloaded mints: the key pair whose seed is 32 bytes of 7. */
    private val authority = KeyPairSigner(TweetNaclFast.Signature.keyPair_fromSeed(ByteArray(32) { 7 }))

    /** Decimals 2; older and newer fee 100 bps, at most 1000000, from epoch 0. */
    private val feeMint = Address("2KW2XRd9kwqet15Aha2oK3tYvd3nWbTFH1MBiRAv1BE1")

    /**
     * Decimals 0; its hook program is the Compute Budget program, which accepts any instruction, and
     * its extra-account-metas account lists a fixed address, a hook PDA of "hook", the source
     * account's key and the amount, a hook PDA of the source account's owner (data 32..64), and a
     * hook PDA of its close authority tag (data 129..133) and a 26-byte literal, which fill the
     * whole 32-byte seed configuration.
     */
    private val hookMint = Address("J2xccRtuG43drESLYznHhLhQkLTdfepcKYbiQ9BsJVaf")

    /**
     * Keeps only Token-2022 instructions, so associated-account creation drops out and indexes
     * such as sent[2] count Token-2022 instructions alone.
     */
    private suspend fun send(payer: Signer, vararg signers: Signer, instructions: InstructionBundleBuilder.() -> Unit) =
        TestNode.send(rpc, parser, payer, signers.toList(), instructions).filter { it.programID == program }

    /** A funded payer with associated accounts for [mint], its own holding [amount]. */
    private suspend fun holders(mint: Address, amount: ULong): Triple<KeyPairSigner, Address, Address> {
        val payer = TestNode.fundedSigner(rpc)
        val recipient = KeyPairSigner.generateKeyPairSigner().publicKey
        val ata = getAssociatedTokenAccountAddress(payer.publicKey, mint, program)
        val recipientAta = getAssociatedTokenAccountAddress(recipient, mint, program)
        // The authority signs too, because mintTo needs the mint authority.
        send(payer, authority) {
            associatedTokenAccount.create(payer.publicKey, ata, payer.publicKey, mint, program)
            associatedTokenAccount.create(payer.publicKey, recipientAta, recipient, mint, program)
            token2022.mintTo(mint, ata, authority.publicKey, amount = amount)
        }
        return Triple(payer, ata, recipientAta)
    }

    @Test
    fun `transfer fee calculated as Token-2022 withholds it, then harvested to the mint`() = runBlocking<Unit> {
        val (payer, ata, recipientAta) = holders(feeMint, 100_000UL)
        val mint = client.getMint(feeMint) as Mint2022
        val fee = client.getTokenTransferConfig(mint)!!
        // 100 basis points is 1%, capped at 1,000,000 base units.
        assertEquals(listOf(100UL, 1_000_000UL), listOf(fee.feeBasisPoints.toULong(), fee.maximumFee))
        // 10.01 and 100.02 base units round up
        assertEquals(11UL, client.calculateFeeForTotalAmount(fee, 1001UL, mint.decimals))
        // Working back from a net 9901 with 100,000 available: 10002 × 1% = 100.02, rounded up to
        // 101, and 10002 - 101 = 9901.
        val (gross, grossFee) = client.calculateTokenAmountForTransferAccountingForFee(mint, 9901UL, 100_000UL)
        assertEquals(10002UL to 101UL, gross to grossFee)
        // The fee is capped, so the capped total fits in what is available
        assertEquals(201_000_000UL to 1_000_000UL, client.calculateTokenAmountForTransferAccountingForFee(mint, 200_000_000UL, 201_500_000UL))

        // decimals = 2 must match the mint, or the checked transfers are refused.
        val sent = send(payer) {
            token2022.transferChecked(ata, feeMint, recipientAta, payer.publicKey, amount = 1001UL, decimals = 2)
            token2022.transferChecked(ata, feeMint, recipientAta, payer.publicKey, amount = gross, decimals = 2)
            addInstruction(UIAmountToAmountInstruction(AccountReadOnly(feeMint), "2.5"))
        }
        assertEquals("2.5", (sent[2] as UIAmountToAmountInstruction).uiAmount)
        val received = rpc.getAccount(recipientAta, Token2022Account)
        // The first transfer nets 1001 - 11 = 990 and the second exactly 9901, for 10891 in all.
        assertEquals(1001UL - 11UL + 9901UL, received.amount)
        // The fees stay withheld in the recipient's account: 11 + 101 = 112.
        assertEquals(11L + 101L, received.findExtension<TransferFeeAmount>()!!.withheldAmount)

        val harvest = send(payer) { token2022.harvestWithheldTokensToMint(feeMint, listOf(recipientAta)) }
        assertEquals(listOf(recipientAta), (harvest.single() as HarvestWithheldTokensToMintInstruction).sourceAccounts.map { it.address })
        // Harvesting moves the 112 from the account to the mint's withheld total and leaves the
        // account at 0.
        assertEquals(112UL, client.getMint(feeMint).findExtension<TransferFeeConfig>()!!.withheldAmount)
        assertEquals(0L, rpc.getAccount(recipientAta, Token2022Account).findExtension<TransferFeeAmount>()!!.withheldAmount)
    }

    @Test
    fun `transfer hook accounts resolved from the extra-account-metas account reach the program`() = runBlocking<Unit> {
        // The source belongs to a 1-of-2 multisig, whose signer the hook's accounts leave out
        val payer = TestNode.fundedSigner(rpc)
        // signer and multisig are two fresh keys, and the multisig key becomes the multisig
        // account's address.
        val (signer, multisig) = List(2) { KeyPairSigner.generateKeyPairSigner() }
        val owner = multisig.publicKey
        val ata = getAssociatedTokenAccountAddress(owner, hookMint, program)
        val recipientAta = getAssociatedTokenAccountAddress(payer.publicKey, hookMint, program)
        val rent = rpc.getMinimumBalanceForRentExemption(355).toULong()
        send(payer, multisig, authority) {
            // multisig signs the transaction because its key is the new account's address. The
            // account is created owned by Token-2022 and then set up with signer and payer as
            // members, 1 of 2 required.
            system.createAccount(program, payer.publicKey, owner, rent, 355UL)
            token2022.initializeMutlisig2(owner, listOf(signer.publicKey, payer.publicKey), 1)
            associatedTokenAccount.create(payer.publicKey, ata, owner, hookMint, program)
            associatedTokenAccount.create(payer.publicKey, recipientAta, payer.publicKey, hookMint, program)
            token2022.mintTo(hookMint, ata, authority.publicKey, amount = 10UL)
        }
        val info = rpc.getAccountInfo(hookMint)
        // A codec that ignores the reader and calls decodeMint on the whole account, so
        // info.decode yields a UnifiedMint; writing is not supported.
        val mintAccount = info.decode(object : BinaryCodec<UnifiedMint> {
            override fun readFrom(reader: BinaryReader) = decodeMint(info)
            override fun writeTo(writer: BinaryWriter, value: UnifiedMint) = error("read only")
        })
        // The owner is the multisig, with signer as its only co-signer. The transfer is 5 units at
        // 0 decimals, and the extra-account list starts empty for resolution to fill.
        val transfer = TransferCheckedInstruction(
            AccountWritable(ata), AccountReadOnly(hookMint), AccountWritable(recipientAta), owner, listOf(SignerReadOnly(signer.publicKey)), 5UL, 0, emptyList(),
        )
        val resolvedTransfer = client.resolveTransferHookAccounts(transfer, mintAccount)
        val resolved = resolvedTransfer.extraAccounts

        val hook = Address("ComputeBudget111111111111111111111111111111")
        // Finds a PDA under the hook program and keeps the address, dropping the bump.
        fun pda(vararg seeds: ByteArray) = ProgramDerivedAddress.findProgramAddress(seeds.toList(), hook).address
        // The metas account's entries come first, then the hook program, then the mint's
        // extra-account-metas PDA. The amount seed is 5 as written by writeUInt64, and the source
        // account's bytes 129..133 are expected to be zero, matching ByteArray(4).
        val expected = listOf(
            Address("mBKqcnGotbsSb5vNrdyhzZ5EhqZdids9QYiTRckvi7v"),
            pda("hook".toByteArray(), ata.toByteArray(), BinaryWriter.buildData { writeUInt64(5UL) }),
            pda(owner.toByteArray()),
            pda(ByteArray(4), "abcdefghijklmnopqrstuvwxyz".toByteArray()),
            hook,
            pda("extra-account-metas".toByteArray(), hookMint.toByteArray()),
        )
        assertEquals(expected, resolved.map { it.address })

        // Token-2022 resolves the same accounts itself and refuses the transfer if one is missing
        val sent = send(payer, signer) { addInstruction(resolvedTransfer) }
        // The executed instruction carries the same extra accounts in the same order.
        assertEquals(expected, (sent.single() as TransferCheckedInstruction).extraAccounts.map { it.address })
        // At 0 decimals, the 5 units read as the string "5".
        assertEquals("5", rpc.getTokenAccountBalance(recipientAta).amount)
    }
}
