/*
 * Encodes and decodes the token program's third account-initialization call, which leaves out the
 * rent sysvar, so the account list is just the account and the mint. The authority address goes
 * into the instruction data after the method.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeAccount3Instruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.INITIALIZE_ACCOUNT3
    /**
     * There are only two references here, unlike InitializeAccount2Instruction, which adds the
     * rent sysvar.
     */
    override val accounts: List<InstructionAccountReference> = listOf(account, mint)
    override val data = buildMethod {
        writeValue(authority)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): InitializeAccount3Instruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            // Reads the authority from the instruction data, the counterpart of
            // writeValue(authority) in data; the two accounts above are taken only by position.
            val authority = reader.readValue(Address)

            return InitializeAccount3Instruction(
                account,
                mint,
                authority,
            )
        }
    }
}
