/*
 * Drives the Token, Token-2022 and Associated Token Account instruction builders through whole
 * account lifecycles on the local test node. Each stage is checked three ways: through the parsed
 * instructions that send returns, through the RPC token queries, and through the account decoders.
 * Each test funds a fresh payer and generates fresh keypairs, so no test depends on another's
 * on-chain state. Within a test, each send builds on the balances and authorities left by the one
 * before, so the order of the sends matters. Amounts are tracked in raw units and compared with
 * decimal balances scaled by the mint's decimals.
 */
package io.norvero.blockchain.solana.spl

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.core.AccountNotFoundException
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.program.system.program.system
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.rpc.Fetcher.RPCException
import io.norvero.blockchain.solana.spl.program.ata.AssociatedTokenAccount.getAssociatedTokenAccountAddress
import io.norvero.blockchain.solana.spl.program.ata.program.addAssociatedTokenAccountParser
import io.norvero.blockchain.solana.spl.program.ata.program.associatedTokenAccount
import io.norvero.blockchain.solana.spl.program.token.account.Mint
import io.norvero.blockchain.solana.spl.program.token.account.Multisig
import io.norvero.blockchain.solana.spl.program.token.account.TokenAccount
import io.norvero.blockchain.solana.spl.program.token.instruction.GetAccountDataSizeInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMintInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.MintToCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.SetAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.TransferCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token.program.addTokenParser
import io.norvero.blockchain.solana.spl.program.token.program.token
import io.norvero.blockchain.solana.spl.program.token2022.account.Mint2022
import io.norvero.blockchain.solana.spl.program.token2022.account.Multisig2022
import io.norvero.blockchain.solana.spl.program.token2022.account.Token2022Account
import io.norvero.blockchain.solana.spl.program.token2022.extension.UnknownExtension
import io.norvero.blockchain.solana.spl.program.token2022.instruction.BurnCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMintCloseAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.MintToInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.spl.program.token2022.program.addToken2022Parser
import io.norvero.blockchain.solana.spl.program.token2022.program.token2022
import io.norvero.blockchain.solana.spl.token.TokenAccountState
import io.norvero.blockchain.solana.spl.token.TokenClient
import kotlinx.coroutines.runBlocking
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import io.norvero.blockchain.solana.spl.program.token2022.instruction.GetAccountDataSizeInstruction as GetAccountDataSize2022
import io.norvero.blockchain.solana.spl.program.token2022.instruction.SetAuthorityInstruction as SetAuthority2022
import io.norvero.blockchain.solana.spl.program.token2022.instruction.TransferCheckedInstruction as TransferChecked2022

/**
 * The Token, Token-2022 and Associated Token Account builders against the real programs on the
 * local node: what they make is read back through the RPC token queries, the account decoders and
 * the transaction parsers.
 */
class TokenProgramsTest {
    /**
     * One node connection is shared by the client, every send and every direct RPC query in all
     * four tests.
     */
    private val rpc = TestNode.rpc()
    private val client = TokenClient(rpc)
    /**
     * Only the Token, Token-2022 and ATA parsers are registered. send drops System instructions,
     * so the expected name lists and indexes below skip every system.createAccount and
     * system.transfer.
     */
    private val parser = TransactionParserBuilder.buildParser {
        it.addTokenParser()
        it.addToken2022Parser()
        it.addAssociatedTokenAccountParser()
    }

    /**
     * Sends one transaction paid by [payer] and returns its instructions as the node gives them
     * back, parsed; System instructions are left out.
     */
    private suspend fun send(payer: Signer, vararg signers: Signer, instructions: InstructionBundleBuilder.() -> Unit) =
        TestNode.send(rpc, parser, payer, signers.toList(), instructions).filter { it.programID != SystemProgram.programID }

    /**
     * Compares a whole sequence in one assertion by the decoded classes' simple names. Positions
     * here count only the non-System instructions.
     */
    private fun names(instructions: List<ProgramInstruction>) = instructions.map { it::class.simpleName }

    /**
     * Asks the node for the rent-exempt lamports of an account of this byte size. Each test passes
     * the same size to createAccount, so the new account starts rent-exempt.
     */
    private suspend fun rent(size: Long) = rpc.getMinimumBalanceForRentExemption(size).toULong()

    @Test
    fun `Token flow - mint, associated accounts, transfers, balances, burn and close`() = runBlocking<Unit> {
        val payer = TestNode.fundedSigner(rpc)
        // The mint, plain and plain2 sign the first send because createAccount needs the new
        // account's key. native signs the third send, where it is created.
        val (mintSigner, plain, plain2, native) = List(4) { KeyPairSigner.generateKeyPairSigner() }
        val me = payer.publicKey
        val mint = mintSigner.publicKey
        val other = KeyPairSigner.generateKeyPairSigner().publicKey
        val delegate = KeyPairSigner.generateKeyPairSigner().publicKey
        val program = TokenProgram.programID
        val ata = getAssociatedTokenAccountAddress(me, mint, program)
        val otherAta = getAssociatedTokenAccountAddress(other, mint, program)
        // This is the associated account whose wallet is ata itself. Later, only RecoverNested
        // moves its tokens back into ata and closes it.
        val nested = getAssociatedTokenAccountAddress(ata, mint, program)
        // 82 and 165 bytes are the Token mint and token account sizes. The same figures are passed
        // to every createAccount below.
        val (mintRent, accountRent) = rent(82) to rent(165)

        // Each createAccount has to come before the initialize for the same address. The mint also
        // has to be initialized before any account is created for it.
        val created = send(payer, mintSigner, plain, plain2) {
            system.createAccount(program, me, mint, mintRent, 82UL)
            token.initializeMint(mint, me, freezeAuthority = me, decimals = 6)
            associatedTokenAccount.create(me, ata, me, mint, program)
            associatedTokenAccount.createIdempotent(me, otherAta, other, mint, program)
            // The second createIdempotent finds otherAta already there and succeeds without
            // changing it, where create would fail the whole transaction.
            associatedTokenAccount.createIdempotent(me, otherAta, other, mint, program)
            associatedTokenAccount.create(me, nested, ata, mint, program)
            system.createAccount(program, me, plain.publicKey, accountRent, 165UL)
            // plain and plain2 are owned by other, not the payer, which is why they appear in
            // other's balances below.
            token.initializeAccount(plain.publicKey, mint, other)
            system.createAccount(program, me, plain2.publicKey, accountRent, 165UL)
            token.initializeAccount2(plain2.publicKey, mint, other)
        }
        // Ten instructions were sent. Dropping the three createAccount calls leaves these seven.
        assertEquals(
            listOf("InitializeMintInstruction", "CreateInstruction", "CreateIdempotentInstruction", "CreateIdempotentInstruction",
                "CreateInstruction", "InitializeAccountInstruction", "InitializeAccount2Instruction"),
            names(created),
        )
        assertEquals(me, (created[0] as InitializeMintInstruction).freezeAuthority)

        // Trace: ata gets 1000 + 500 = 1500 and nested gets 40. Then 100 + 200 move to otherAta,
        // leaving ata at 1200, otherAta at 300 and the supply at 1540.
        val moved = send(payer) {
            token.mintTo(mint, ata, me, amount = 1000UL)
            token.mintToChecked(mint, ata, me, amount = 500UL, decimals = 6)
            token.mintTo(mint, nested, me, amount = 40UL)
            token.transfer(ata, otherAta, me, amount = 100UL)
            token.transferChecked(ata, mint, otherAta, me, amount = 200UL, decimals = 6)
            token.approve(ata, delegate, me, amount = 50UL)
        }
        // Index 4 is transferChecked because this send has no System instructions to drop.
        assertEquals(200UL, (moved[4] as TransferCheckedInstruction).amount)
        assertEquals("ApproveInstruction", names(moved).last())

        val balance = client.getTokenBalanceByAddress(otherAta)!!
        // 300 raw units at 6 decimals is 0.0003. compareTo is used because BigDecimal equality
        // would also compare scale.
        assertEquals(0, BigDecimal("0.0003").compareTo(balance.amount))
        assertEquals(mint, balance.token.mint.address)
        // Balances are keyed by token account address: otherAta is other's associated account, and
        // plain and plain2 name other as owner.
        assertEquals(setOf(otherAta, plain.publicKey, plain2.publicKey), client.getTokenBalancesByOwner(other).keys)
        assertEquals("300", rpc.getTokenAccountBalance(otherAta).amount)
        assertEquals("1540", rpc.getTokenSupply(mint).amount)
        // ata, at 1200, is ahead of otherAta at 300 and nested at 40.
        assertEquals(ata, rpc.getTokenLargestAccounts(mint).first().address)
        // nested is absent because its owner is ata, not me.
        assertEquals(listOf(ata), rpc.getTokenBalancesByOwnerAndMint(me, mint).map { it.address })
        // ata is listed because of the approval of 50 to delegate in the previous send.
        assertEquals(listOf(ata), rpc.getTokenAccountsByDelegate(delegate, mint, program).map { it.address })

        val changed = send(payer, native) {
            // approveChecked replaces the earlier approval of 50, so delegatedAmount reads 70
            // below.
            token.approveChecked(ata, mint, delegate, me, amount = 70UL, decimals = 6)
            // Freezing uses the mint's freeze authority, me, even for accounts owned by other.
            // otherAta is frozen and then thawed in the same transaction and ends INITIALIZED,
            // while plain stays FROZEN.
            token.freeze(otherAta, mint, me)
            token.freeze(plain.publicKey, mint, me)
            token.thawAccount(otherAta, mint, me)
            // Moves nested's 40 into ata, taking it from 1200 to 1240, and closes nested.
            associatedTokenAccount.recoverNested(nested, mint, ata, ata, mint, me, program)
            // This clears the freeze authority, so it has to come after the freezes and the thaw
            // that need it.
            token.setAuthority(mint, me, authorityType = SetAuthorityInstruction.AuthorityType.FREEZE_ACCOUNT, newAuthority = null)
            system.createAccount(program, me, native.publicKey, accountRent, 165UL)
            // Initializing against the native SOL mint makes a wrapped SOL account owned by me.
            token.initializeAccount3(native.publicKey, SOLMint.address, me)
            system.transfer(me, native.publicKey, 5000UL)
            // After the 5000-lamport system.transfer, syncNative makes the token amount count
            // those lamports above rent, so the amount reads 5000 below.
            token.syncNative(native.publicKey)
        }
        // Ten instructions minus the System createAccount and transfer leaves these eight.
        assertEquals(
            listOf("ApproveCheckedInstruction", "FreezeAccountInstruction", "FreezeAccountInstruction", "ThawAccountInstruction",
                "RecoverNestedInstruction", "SetAuthorityInstruction", "InitializeAccount3Instruction", "SyncNativeInstruction"),
            names(changed),
        )
        val account = rpc.getAccount(ata, TokenAccount)
        // 1240 is 1200 plus the 40 recovered from nested, and 70 comes from approveChecked.
        assertEquals(listOf(1240UL, 70UL), listOf(account.amount, account.delegatedAmount))
        assertEquals(delegate, account.delegate)
        assertEquals(TokenAccountState.FROZEN, rpc.getAccount(plain.publicKey, TokenAccount).state)
        assertEquals(TokenAccountState.INITIALIZED, rpc.getAccount(otherAta, TokenAccount).state)
        assertEquals(5000UL, rpc.getAccount(native.publicKey, TokenAccount).amount)
        assertFailsWith<AccountNotFoundException> { rpc.getAccountInfo(nested) }
        val decoded = rpc.getAccount(mint, Mint)
        // The supply is still 1540 because nothing has been burned yet. decimals is widened so
        // both values fit in one list.
        assertEquals(listOf(1540UL, 6UL), listOf(decoded.supply, decoded.decimals.toULong()))
        assertEquals(me, decoded.authority)
        assertNull(decoded.freezeAuthority)

        // The two burns take ata from 1240 through 1000 down to 0, which closing a non-native
        // token account requires. The wrapped SOL account is closed with its balance, and its
        // lamports go to me.
        val sized = send(payer) {
            // Built by hand and added directly. The parser still decodes it back as
            // GetAccountDataSizeInstruction carrying the mint.
            addInstruction(GetAccountDataSizeInstruction(AccountReadOnly(mint)))
            token.revoke(ata, me)
            token.burn(ata, mint, me, amount = 240UL)
            token.burnChecked(ata, mint, me, amount = 1000UL, decimals = 6)
            token.closeAccount(ata, me, me)
            token.closeAccount(native.publicKey, me, me)
        }
        assertEquals(mint, (sized[0] as GetAccountDataSizeInstruction).mint.address)
        // 1540 − 240 − 1000 = 300, which is the 300 still held in otherAta.
        assertEquals("300", rpc.getTokenSupply(mint).amount)
        assertFailsWith<AccountNotFoundException> { rpc.getAccountInfo(ata) }
        assertFailsWith<AccountNotFoundException> { rpc.getAccountInfo(native.publicKey) }
    }

    @Test
    fun `Token-2022 flow - the same jobs, a mint close authority and extensions decoded`() = runBlocking<Unit> {
        val payer = TestNode.fundedSigner(rpc)
        val (mintSigner, other, plain, plain2) = List(4) { KeyPairSigner.generateKeyPairSigner() }
        val plain3 = KeyPairSigner.generateKeyPairSigner()
        val me = payer.publicKey
        val mint = mintSigner.publicKey
        val delegate = KeyPairSigner.generateKeyPairSigner().publicKey
        val program = Token2022Program.programID
        // Derived with the Token-2022 program id, so this address differs from the one the same
        // wallet and mint would have under Token.
        val ata = getAssociatedTokenAccountAddress(me, mint, program)
        val otherAta = getAssociatedTokenAccountAddress(other.publicKey, mint, program)
        // 202 bytes for the mint carrying one extension. Token accounts without extensions keep
        // the 165 bytes.
        val (mintRent, accountRent) = rent(202) to rent(165)

        // The mint holds the close authority extension: 165 bytes, the account type, one 36-byte entry
        val created = send(payer, mintSigner) {
            system.createAccount(program, me, mint, mintRent, 202UL)
            // A Token-2022 mint extension must be initialized before initializeMint, so these two
            // lines cannot be swapped.
            token2022.initalizeMintCloseAuthority(mint, me)
            // With 2 decimals, the displayed balances below are raw amounts divided by 100.
            token2022.initializeMint(mint, me, freezeAuthority = me, decimals = 2)
            associatedTokenAccount.create(me, ata, me, mint, program)
            // other does not sign here, since creating its associated account needs only its
            // address.
            associatedTokenAccount.createIdempotent(me, otherAta, other.publicKey, mint, program)
        }
        // Index 0 is the close-authority instruction because the createAccount before it is
        // dropped.
        assertEquals(me, (created[0] as InitializeMintCloseAuthorityInstruction).closeAuthority)
        val plains = send(payer, plain, plain2, plain3) {
            // All three accounts are created before any initialize. Each is a plain 165-byte
            // account with no extensions.
            listOf(plain, plain2, plain3).forEach { system.createAccount(program, me, it.publicKey, accountRent, 165UL) }
            token2022.initializeAccount(plain.publicKey, mint, other.publicKey)
            token2022.initializeAccount2(plain2.publicKey, mint, other.publicKey)
            token2022.initializeAccount3(plain3.publicKey, mint, other.publicKey)
        }
        assertEquals(listOf("InitializeAccountInstruction", "InitializeAccount2Instruction", "InitializeAccount3Instruction"), names(plains))

        // ata reaches 1500, then sends 300 to otherAta and keeps 1200. With no nested account, the
        // supply is 1500.
        val moved = send(payer) {
            token2022.mintTo(mint, ata, me, amount = 1000UL)
            token2022.mintToChecked(mint, ata, me, amount = 500UL, decimals = 2)
            token2022.transfer(ata, otherAta, me, amount = 100UL)
            token2022.transferChecked(ata, mint, otherAta, me, amount = 200UL, decimals = 2)
            token2022.approve(ata, delegate, me, amount = 50UL)
        }
        assertEquals(200UL, (moved[3] as TransferChecked2022).amount)
        assertEquals(1000UL, (moved[0] as MintToInstruction).amount)

        // 300 raw units at 2 decimals is 3.
        assertEquals(0, BigDecimal(3).compareTo(client.getTokenBalanceByAddress(otherAta)!!.amount))
        assertEquals(setOf(otherAta, plain.publicKey, plain2.publicKey, plain3.publicKey), client.getTokenBalancesByOwner(other.publicKey).keys)
        assertEquals("300", rpc.getTokenAccountBalance(otherAta).amount)
        assertEquals("1500", rpc.getTokenSupply(mint).amount)
        assertEquals(ata, rpc.getTokenLargestAccounts(mint).first().address)
        // This looks up the payer's accounts by program rather than by mint, and ata is the only
        // one.
        assertEquals(listOf(ata), rpc.getTokenBalancesByOwnerAndProgramID(me, program).map { it.address })
        // A null mint asks for delegated accounts across the whole program.
        assertEquals(listOf(ata), rpc.getTokenAccountsByDelegate(delegate, null, program).map { it.address })

        // approveChecked sets a delegate and revoke clears it again, so the delegate reads null
        // below. The freeze authority is removed last, after the freezes and the thaw that use it.
        val sized = send(payer) {
            // Asks the size for an account of this mint with extension type 7, the same type later
            // found on ata.
            addInstruction(GetAccountDataSize2022(AccountReadOnly(mint), extensionTypes = listOf(7)))
            token2022.approveChecked(ata, mint, delegate, me, amount = 70UL, decimals = 2)
            token2022.revoke(ata, me)
            token2022.freeze(plain.publicKey, mint, me)
            token2022.freeze(otherAta, mint, me)
            token2022.thawAccount(otherAta, mint, me)
            token2022.setAuthority(mint, me, authorityType = SetAuthority2022.AuthorityType.FREEZE_ACCOUNT, newAuthority = null)
        }
        assertEquals(listOf(mint, listOf(7)), (sized[0] as GetAccountDataSize2022).let { listOf(it.mint.address, it.extensionTypes) })
        // ata was created through the ATA program rather than by initializeAccount, and carries
        // one extension as a result.
        val account = rpc.getAccount(ata, Token2022Account)
        assertEquals(1200UL, account.amount)
        assertNull(account.delegate)
        assertEquals(7, (account.extensions.single() as UnknownExtension).originalID) // immutable owner
        assertEquals(TokenAccountState.FROZEN, rpc.getAccount(plain.publicKey, Token2022Account).state)
        assertEquals(TokenAccountState.INITIALIZED, rpc.getAccount(otherAta, Token2022Account).state)
        // getMint picks the decoder by the owning program, so this mint comes back as Mint2022.
        val decoded = client.getMint(mint) as Mint2022
        assertNull(decoded.freezeAuthority)
        // The close-authority extension comes back as UnknownExtension. Its raw data is the
        // 32-byte authority address.
        val closeAuthority = decoded.extensions.single() as UnknownExtension
        assertEquals(3, closeAuthority.originalID)
        assertEquals(me, Address(closeAuthority.data))

        // other signs because it owns otherAta and burns from it.
        val closed = send(payer, other) {
            token2022.burn(otherAta, mint, other.publicKey, amount = 300UL)
            // After both burns the supply is 0. Only then can the mint itself be closed, using the
            // close authority set at creation.
            token2022.burnChecked(ata, mint, me, amount = 1200UL, decimals = 2)
            token2022.closeAccount(ata, me, me)
            token2022.closeAccount(mint, me, me)
        }
        assertEquals(1200UL, (closed[1] as BurnCheckedInstruction).amount)
        // The closed mint no longer exists, so getMint fails.
        assertFailsWith<AccountNotFoundException> { client.getMint(mint) }
        // The accounts left of a closed mint have no token to show
        assertEquals(emptySet(), client.getTokenBalancesByOwner(other.publicKey).keys)
    }

    @Test
    fun `multisig mint authorities on both programs`() = runBlocking<Unit> {
        val payer = TestNode.fundedSigner(rpc)
        val me = payer.publicKey
        // Three signer keys form a 2-of-3 multisig on each program.
        val (s1, s2, s3) = List(3) { KeyPairSigner.generateKeyPairSigner() }
        val keys = listOf(s1, s2, s3).map { it.publicKey }
        val (multisig, multisig2, mint, mint2) = List(4) { KeyPairSigner.generateKeyPairSigner() }
        val ata = getAssociatedTokenAccountAddress(me, mint.publicKey, TokenProgram.programID)
        val ata2 = getAssociatedTokenAccountAddress(me, mint2.publicKey, Token2022Program.programID)
        // The multisig size is 355 bytes on both programs. Both mints have no extensions and use
        // 82 bytes.
        val (multisigRent, mintRent) = rent(355) to rent(82)

        // The multisigs are set up in a send before the one that creates the mints naming them as
        // authority.
        send(payer, multisig, multisig2) {
            system.createAccount(TokenProgram.programID, me, multisig.publicKey, multisigRent, 355UL)
            token.initializeMultisig(multisig.publicKey, keys, 2)
            system.createAccount(Token2022Program.programID, me, multisig2.publicKey, multisigRent, 355UL)
            token2022.initializeMutlisig2(multisig2.publicKey, keys, 2)
        }
        send(payer, mint, mint2) {
            system.createAccount(TokenProgram.programID, me, mint.publicKey, mintRent, 82UL)
            // 0 decimals makes the displayed balances equal the raw amounts. No freeze authority
            // is given.
            token.initializeMint2(mint.publicKey, multisig.publicKey, decimals = 0)
            system.createAccount(Token2022Program.programID, me, mint2.publicKey, mintRent, 82UL)
            token2022.initializeMint2(mint2.publicKey, multisig2.publicKey, decimals = 0)
            associatedTokenAccount.create(me, ata, me, mint.publicKey, TokenProgram.programID)
            associatedTokenAccount.create(me, ata2, me, mint2.publicKey, Token2022Program.programID)
        }
        // s1 and s3 meet the threshold of 2, so s2 never signs.
        val minted = send(payer, s1, s3) {
            token.mintToChecked(mint.publicKey, ata, multisig.publicKey, listOf(s1.publicKey, s3.publicKey), amount = 7UL, decimals = 0)
            token2022.mintTo(mint2.publicKey, ata2, multisig2.publicKey, listOf(s1.publicKey, s3.publicKey), amount = 9UL)
        }
        assertEquals(multisig.publicKey, (minted[0] as MintToCheckedInstruction).authority)
        // The signer accounts passed after the authority are parsed back, in order, into the
        // multisig field.
        assertEquals(listOf(s1.publicKey, s3.publicKey), (minted[1] as MintToInstruction).multisig.map { it.address })
        assertEquals(listOf("7", "9"), listOf(ata, ata2).map { rpc.getTokenAccountBalance(it).amount })

        val decoded = rpc.getAccount(multisig.publicKey, Multisig)
        val decoded2 = rpc.getAccount(multisig2.publicKey, Multisig2022)
        // m is the required count of 2 and n the stored count of 3, on both programs.
        assertEquals(listOf(2, 3, 2, 3), listOf(decoded.m, decoded.n, decoded2.m, decoded2.n))
        assertTrue(decoded.isInitialized && decoded2.isInitialized)
        // Only the three filled signer slots are compared.
        assertEquals(keys, decoded.signers.take(3))
        // Token-2022 holds eleven signer slots, the unused ones zero
        assertEquals(keys + List(8) { Address(ByteArray(32)) }, decoded2.signers)
    }

    @Test
    fun `a refused instruction surfaces the program error and a non-mint is reported`() = runBlocking<Unit> {
        val payer = TestNode.fundedSigner(rpc)
        val mint = KeyPairSigner.generateKeyPairSigner()
        val ata = getAssociatedTokenAccountAddress(payer.publicKey, mint.publicKey, TokenProgram.programID)
        val rent = rent(82)
        // The whole transaction fails, so none of its four instructions takes effect.
        val error = assertFailsWith<RPCException> {
            send(payer, mint) {
                system.createAccount(TokenProgram.programID, payer.publicKey, mint.publicKey, rent, 82UL)
                token.initializeMint2(mint.publicKey, payer.publicKey, decimals = 6)
                associatedTokenAccount.create(payer.publicKey, ata, payer.publicKey, mint.publicKey, TokenProgram.programID)
                // Asks for 9 decimals on a mint that has 6, which the checked instruction refuses.
                token.mintToChecked(mint.publicKey, ata, payer.publicKey, amount = 1UL, decimals = 9)
            }
        }
        // MintDecimalsMismatch (18) from the fourth instruction
        assertEquals(-32002L, error.code)
        // The index counts from zero over all four instructions, including the System
        // createAccount, unlike the positions in send's filtered output.
        assertTrue("Error processing Instruction 3: custom program error: 0x12" in error.rpcMessage, error.rpcMessage)

        // The failed transaction also undid createAccount, so the mint address has no account at
        // all.
        assertFailsWith<AccountNotFoundException> { client.getMint(mint.publicKey) }
        // The payer is a plain wallet, so getMint reports that no token program owns it.
        val notMint = assertFailsWith<Exception> { client.getMint(payer.publicKey) }
        assertEquals("Account ${payer.publicKey} doesn't belong to any token program", notMint.message)
    }
}
