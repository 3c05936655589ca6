/*
 * Records Solana System Program calls as instructions and decodes raw System Program instructions
 * back into typed ones. Each builder method wraps its addresses in signer or writable roles,
 * builds one instruction object and appends it to the shared InstructionBundleBuilder. For
 * parsing, the Methods enum pairs each numeric method id with an instruction companion that acts
 * as its parser. The companion object hands the enum to a DispatchingProgramParser that reads an
 * Int32 method id. The extension members at the bottom are the entry points for building and for
 * registering the parser.
 */
package io.norvero.blockchain.solana.core.program.system.program

import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.program.system.instruction.AdvanceNonceAccountInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.AllocateInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.AllocateWithSeedInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.AssignInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.AssignWithSeedInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.AuthorizeNonceAccountInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.CreateAccountInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.CreateAccountWithSeedInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.InitializeNonceAccountInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.TransferInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.TransferWithSeedInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.UpgradeNonceAccountInstruction
import io.norvero.blockchain.solana.core.program.system.instruction.WithdrawNonceAccountInstruction
import io.norvero.blockchain.solana.core.programparser.DispatchingProgramParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * Holds no state besides the builder, and each method appends exactly one instruction, so the
 * instructions land in the bundle in the order the methods are called; nothing is checked or sent
 * here.
 */
@Suppress("TooManyFunctions")
class SystemProgram(private val builder: InstructionBundleBuilder) {
    fun createAccount(
        programID: Address,
        authority: Address,
        address: Address,
        lamports: ULong,
        space: ULong
    ) {
        // Both authority and address are wrapped as SignerWritable, so the new account's address
        // must sign too; programID becomes the owner of the new account.
        CreateAccountInstruction(
            ownerProgramID = programID,
            authority = SignerWritable(authority),
            address = SignerWritable(address),
            lamports = lamports,
            space = space
        ).let {
            builder.addInstruction(it)
        }
    }

    fun createAccountWithSeed(
        payer: Address,
        newAccount: Address,
        base: Address,
        seed: String,
        lamports: ULong,
        space: ULong,
        programAddress: Address,
    ) {
        // Unlike createAccount, only the payer must sign: newAccount is writable but not a signer,
        // and base is passed as a bare Address with no account role.
        CreateAccountWithSeedInstruction(
            payer = SignerWritable(payer),
            newAccount = AccountWritable(newAccount),
            base = base,
            seed = seed,
            lamports = lamports,
            space = space,
            programAddress = programAddress,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun transfer(
        from: Address,
        to: Address,
        amount: ULong,
    ) {
        // The sender must sign and is writable; the receiver is only writable, since its balance
        // changes but it gives no approval.
        TransferInstruction(
            from = SignerWritable(from),
            to = AccountWritable(to),
            lamportsAmount = amount
        ).let {
            builder.addInstruction(it)
        }
    }

    fun transferWithSeed(
        base: Address,
        from: Address,
        to: Address,
        amount: ULong,
        seed: String,
        programID: Address
    ) {
        // Here base is the signer, and only a read-only one, while from is merely writable; the
        // seed and programID are passed along for deriving the address.
        TransferWithSeedInstruction(
            base = SignerReadOnly(base),
            from = AccountWritable(from),
            to = AccountWritable(to),
            lamportsAmount = amount,
            seed = seed,
            programIDForDerive = programID
        ).let {
            builder.addInstruction(it)
        }
    }

    fun initializeNonceAccount(
        nonceAddress: Address,
        authority: Address
    ) {
        // Only the nonce account gets a role; authority is stored as a plain Address and does not
        // need to sign this instruction.
        InitializeNonceAccountInstruction(
            nonceAddress = AccountWritable(nonceAddress),
            authority = authority,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun advanceNonceAccount(
        nonceAddress: Address,
        authority: Address
    ) {
        // The current authority has to sign, but read-only, because only the nonce account's data
        // changes.
        AdvanceNonceAccountInstruction(
            nonceAddress = AccountWritable(nonceAddress),
            authority = SignerReadOnly(authority),
        ).let {
            builder.addInstruction(it)
        }
    }

    fun authorizeNonceAccount(
        nonceAddress: Address,
        authority: Address,
        newAuthority: Address
    ) {
        // The existing authority signs, while newAuthority is plain data that needs no signature.
        AuthorizeNonceAccountInstruction(
            nonceAddress = AccountWritable(nonceAddress),
            authority = SignerReadOnly(authority),
            newAuthority = newAuthority,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun withdrawFromNonceAccount(
        nonceAddress: Address,
        destination: Address,
        authority: Address,
        amount: Long
    ) {
        // The nonce account and destination are both writable because lamports move from one to
        // the other, and the authority signs read-only.
        WithdrawNonceAccountInstruction(
            nonceAddress = AccountWritable(nonceAddress),
            destination = AccountWritable(destination),
            authority = SignerReadOnly(authority),
            amount = amount,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun upgradeNonceAccount(
        nonceAddress: Address,
    ) {
        // Takes only the nonce account, with no authority or signer of any kind.
        UpgradeNonceAccountInstruction(
            nonceAddress = AccountWritable(nonceAddress)
        ).let {
            builder.addInstruction(it)
        }
    }

    fun assign(
        account: Address,
        targetProgram: Address
    ) {
        // The account itself must sign to hand its ownership to targetProgram.
        AssignInstruction(
            account = SignerWritable(account),
            targetProgram = targetProgram,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun assignWithSeed(
        account: Address,
        base: Address,
        seed: String,
        targetProgram: Address
    ) {
        // The seeded account is only writable; the base signs read-only in its place, as in
        // transferWithSeed.
        AssignWithSeedInstruction(
            account = AccountWritable(account),
            base = SignerReadOnly(base),
            seed = seed,
            targetProgram = targetProgram
        ).let {
            builder.addInstruction(it)
        }
    }

    fun allocate(
        account: Address,
        space: Long
    ) {
        // The account signs and is writable, because space is allocated on the account itself.
        AllocateInstruction(
            account = SignerWritable(account),
            space = space,
        ).let {
            builder.addInstruction(it)
        }
    }

    fun allocateWithSeed(
        account: Address,
        base: Address,
        seed: String,
        space: Long,
        targetProgram: Address,
    ) {
        // Same account roles as assignWithSeed, with space added; targetProgram is passed along
        // with the seed.
        AllocateWithSeedInstruction(
            account = AccountWritable(account),
            base = SignerReadOnly(base),
            seed = seed,
            space = space,
            targetProgram = targetProgram
        ).let {
            builder.addInstruction(it)
        }
    }

    /**
     * The ids are the wire values the dispatcher matches, and they do not follow the order of the
     * builder methods above. Changing an id sends that instruction's data to a different parser.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    enum class Methods(
        override val id: Int,
        override val parser: ProgramMethodInvocationParser,
    ) : ProgramMethods<Int> {
        /**
         * For example, a raw instruction whose method id decodes to 0 is handed to
         * CreateAccountInstruction's companion parser, and one decoding to 2 goes to
         * TransferInstruction's.
         */
        CREATE_ACCOUNT(
            0,
            CreateAccountInstruction,
        ),
        ASSIGN(
            1,
            AssignInstruction,
        ),
        TRANSFER(
            2,
            TransferInstruction,
        ),
        CREATE_ACCOUNT_WITH_SEED(
            3,
            CreateAccountWithSeedInstruction
        ),
        ADVANCE_NONCE_ACCOUNT(
            4,
            AdvanceNonceAccountInstruction
        ),
        WITHDRAW_NONCE_ACCOUNT(
            5,
            WithdrawNonceAccountInstruction
        ),
        INITIALIZE_NONCE_ACCOUNT(
            6,
            InitializeNonceAccountInstruction
        ),
        AUTHORIZE_NONCE_ACCOUNT(
            7,
            AuthorizeNonceAccountInstruction
        ),
        ALLOCATE(
            8,
            AllocateInstruction
        ),
        ALLOCATE_WITH_SEED(
            9,
            AllocateWithSeedInstruction
        ),
        ASSIGN_WITH_SEED(
            10,
            AssignWithSeedInstruction
        ),
        TRANSFER_WITH_SEED(
            11,
            TransferWithSeedInstruction
        ),
        UPGRADE_NONCE_ACCOUNT(
            12,
            UpgradeNonceAccountInstruction
        )
    }

    /**
     * Serves both as the program's identity and as its parser, which is why addSystemProgramParser
     * can pass SystemProgram itself.
     */
    companion object : ProgramID, ProgramInvocationParser {
        override val programID: Address = Address("11111111111111111111111111111111")

        /**
         * Built once from every enum entry, so a new Methods entry is picked up by the parser
         * without further wiring.
         */
        private val delegate = DispatchingProgramParser<
                Int,
                Methods
                >(
            methodIDCodec = PrimitiveValueCodec.Int32Codec,
            methods = Methods.entries.toList()
        )

        /**
         * Delegates entirely; the dispatcher chooses the enum entry by the decoded method id and
         * returns that entry's parsed instruction.
         */
        override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction {
            return delegate.parseProgramInvocation(instruction)
        }
    }
}

/**
 * Each access creates a new, stateless SystemProgram over the same receiver, so
 * builder.system.transfer(...) appends straight into that builder.
 */
val InstructionBundleBuilder.system: SystemProgram
    get() {
        return SystemProgram(this)
    }

/**
 * Registers the companion object as the parser for System Program invocations on this transaction
 * parser builder.
 */
fun TransactionParserBuilder.addSystemProgramParser() {
    addParser(SystemProgram)
}
