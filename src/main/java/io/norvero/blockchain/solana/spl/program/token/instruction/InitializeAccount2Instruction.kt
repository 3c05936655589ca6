/*
 * Encodes and decodes the token program's second account-initialization call, where the owner
 * travels in instruction data instead of as an account. The account list is the account, the mint,
 * then the rent sysvar, and the data is the method followed by the owner address.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeAccount2Instruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val owner: Address,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.INITIALIZE_ACCOUNT2
    /**
     * The rent sysvar is always added from the constant instead of being stored as a field.
     */
    override val accounts: List<InstructionAccountReference> = listOf(account, mint, AccountReadOnly(SYSVAR_RENT_PUBKEY))
    override val data = buildMethod {
        writeValue(owner)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): InitializeAccount2Instruction {
            val account = AccountWritable(instruction.accounts[0])
            // Only indices 0 and 1 are read, and the third account is not kept, so a rebuilt
            // instruction lists SYSVAR_RENT_PUBKEY whatever the original held.
            val mint = AccountReadOnly(instruction.accounts[1])
            val owner = reader.readValue(Address)

            return InitializeAccount2Instruction(
                account,
                mint,
                owner,
            )
        }
    }
}
