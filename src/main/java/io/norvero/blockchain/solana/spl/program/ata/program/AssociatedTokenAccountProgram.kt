/*
 * Wraps an instruction bundle builder with one method per associated token account instruction,
 * each appending a fully typed instruction. The companion object is both the program's address and
 * its parser. It decodes a one-byte method id and hands the instruction to the matching companion
 * listed in Methods. Two top-level extensions connect the program to the builders: one gives
 * bundle builders access to these methods, and one registers the parser with a transaction parser
 * builder.
 */
package io.norvero.blockchain.solana.spl.program.ata.program

import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.programparser.DispatchingProgramParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.spl.program.ata.instruction.CreateIdempotentInstruction
import io.norvero.blockchain.solana.spl.program.ata.instruction.CreateInstruction
import io.norvero.blockchain.solana.spl.program.ata.instruction.RecoverNestedInstruction

/**
 * Holds no state besides the builder. Each call appends immediately, so the call order is the
 * order of instructions in the bundle.
 */
class AssociatedTokenAccountProgram(private val builder: InstructionBundleBuilder) {
    /**
     * Only fundingAccount becomes a signer. The new account address is writable, and owner, mint
     * and token program are read-only.
     */
    fun create(
        fundingAccount: Address,
        address: Address,
        owner: Address,
        mint: Address,
        tokenProgram: Address
    ) {
        builder.addInstruction(
            CreateInstruction(
                SignerWritable(fundingAccount),
                AccountWritable(address),
                AccountReadOnly(owner),
                AccountReadOnly(mint),
                AccountReadOnly(tokenProgram)
            )
        )
    }

    /**
     * Takes the same accounts in the same roles as create. The two differ only in the method id, 1
     * instead of 0.
     */
    fun createIdempotent(
        fundingAccount: Address,
        address: Address,
        owner: Address,
        mint: Address,
        tokenProgram: Address
    ) {
        builder.addInstruction(
            CreateIdempotentInstruction(
                SignerWritable(fundingAccount),
                AccountWritable(address),
                AccountReadOnly(owner),
                AccountReadOnly(mint),
                AccountReadOnly(tokenProgram)
            )
        )
    }

    /**
     * realOwner is the only signer here. The nested account and the destination token account are
     * the writable ones.
     */
    fun recoverNested(
        nestedAccount: Address,
        nestedMint: Address,
        tokenAccount: Address,
        owner: Address,
        ownerMint: Address,
        realOwner: Address,
        tokenProgram: Address
    ) {
        builder.addInstruction(
            RecoverNestedInstruction(
                AccountWritable(nestedAccount),
                AccountReadOnly(nestedMint),
                AccountWritable(tokenAccount),
                AccountReadOnly(owner),
                AccountReadOnly(ownerMint),
                SignerWritable(realOwner),
                AccountReadOnly(tokenProgram)
            )
        )
    }

    /**
     * Each id is the byte the dispatcher decodes with ByteCodec to select a parser. Ids should
     * stay distinct, and an id must match the method declared by its instruction class.
     */
    enum class Methods(
        override val id: Byte,
        override val parser: ProgramMethodInvocationParser
    ): ProgramMethods<Byte> {
        CREATE(0, CreateInstruction.Companion),
        CREATE_IDEMPOTENT(1, CreateIdempotentInstruction.Companion),
        RECOVER_NESTED(2, RecoverNestedInstruction.Companion)
    }

    /**
     * Delegation makes this companion a ProgramInvocationParser. It is built from every Methods
     * entry, so an entry added to the enum is parsed with no further wiring.
     */
    companion object:
        ProgramID,
        ProgramInvocationParser by DispatchingProgramParser<Byte, Methods>(
            PrimitiveValueCodec.ByteCodec,
            Methods.values().toList()
        )
    {
        override val programID = Address("ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL")
    }
}

/**
 * Creates a new wrapper on each access. Because the wrapper only forwards to this builder,
 * separate accesses still append to the same bundle.
 */
val InstructionBundleBuilder.associatedTokenAccount: AssociatedTokenAccountProgram get() =
    AssociatedTokenAccountProgram(this)

/**
 * Registers the companion object, which carries both the program ID and the byte-dispatching
 * parser.
 */
fun TransactionParserBuilder.addAssociatedTokenAccountParser() {
    addParser(AssociatedTokenAccountProgram)
}
