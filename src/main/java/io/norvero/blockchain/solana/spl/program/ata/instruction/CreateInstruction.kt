/*
 * Builds and parses the create instruction, which matches the idempotent variant except for its
 * method ID. Five typed accounts become a six-entry list with the system program at index 4, and
 * the data is just the method byte from buildMethod. parse rebuilds an instance by position, so
 * its indices must follow the order of the accounts list.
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

data class CreateInstruction(
    val fundingAccount: SignerWritable,
    val address: AccountWritable,
    val owner: AccountReadOnly,
    val mint: AccountReadOnly,
    val tokenProgram: AccountReadOnly,
) : AssociatedTokenAccountInstruction() {
    override val method: AssociatedTokenAccountProgram.Methods = AssociatedTokenAccountProgram.Methods.CREATE
    /**
     * Because accounts is declared in the body, data-class equality and copy consider only the
     * five constructor properties.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        fundingAccount,
        address,
        owner,
        mint,
        AccountReadOnly(SystemProgram.programID),
        tokenProgram
    )

    override val data = buildMethod {

    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): ProgramInstruction {
            val fundingAdress = SignerWritable(instruction.accounts[0])
            val address = AccountWritable(instruction.accounts[1])
            val owner = AccountReadOnly(instruction.accounts[2])
            val mint = AccountReadOnly(instruction.accounts[3])
            // The token program is read from index 5, past the system program slot. An account
            // list shorter than six throws.
            val tokenProgram = AccountReadOnly(instruction.accounts[5])

            return CreateInstruction(fundingAdress, address, owner, mint, tokenProgram)
        }
    }
}
