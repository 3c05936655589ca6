/*
 * Models the create-idempotent instruction in both directions. Construction takes five typed
 * accounts and produces a six-entry account list plus one-byte data. The companion parse maps an
 * untyped instruction's accounts back by position into the constructor, so both directions share
 * one account order and must stay in step.
 */
package io.norvero.blockchain.solana.spl.program.ata.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.ata.program.AssociatedTokenAccountProgram

data class CreateIdempotentInstruction(
    val fundingAccount: SignerWritable,
    val address: AccountWritable,
    val owner: AccountReadOnly,
    val mint: AccountReadOnly,
    val tokenProgram: AccountReadOnly,
) : AssociatedTokenAccountInstruction() {
    override val method: AssociatedTokenAccountProgram.Methods = AssociatedTokenAccountProgram.Methods.CREATE_IDEMPOTENT

    /**
     * The system program sits at index 4. It is added here rather than supplied by callers.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        fundingAccount,
        address,
        owner,
        mint,
        AccountReadOnly(SystemProgram.programID),
        tokenProgram
    )

    /**
     * The builder is empty, so the data consists only of the method ID byte.
     */
    override val data = buildMethod {

    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction {
            val fundingAddress = SignerWritable(instruction.accounts[0])
            val address = AccountWritable(instruction.accounts[1])
            val owner = AccountReadOnly(instruction.accounts[2])
            val mint = AccountReadOnly(instruction.accounts[3])
            // Index 4 (the system program) is skipped because the constructor adds it back. Fewer
            // than six accounts throws an index exception.
            val tokenProgram = AccountReadOnly(instruction.accounts[5])

            return CreateIdempotentInstruction(
                fundingAddress,
                address,
                owner,
                mint,
                tokenProgram
            )
        }
    }
}
