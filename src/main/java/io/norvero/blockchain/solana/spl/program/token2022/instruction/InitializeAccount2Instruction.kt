/*
 * Models the Token-2022 initialize-account-2 instruction, where the owner travels in the data
 * bytes instead of as an account. The account list is the account, the mint and the rent sysvar.
 * Parse reads only the first two by index, so the sysvar entry is rebuilt from the constant rather
 * than taken from the input.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeAccount2Instruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val owner: Address
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.INITIALIZE_ACCOUNT2

    override val accounts = listOf(
        account,
        mint,
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )

    override val data = buildMethod {
        // The owner address is the only argument, and parse reads it back with readValue(Address).
        writeValue(owner)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): InitializeAccount2Instruction {
            return InitializeAccount2Instruction(
                account = AccountWritable(instruction.accounts[0]),
                mint = AccountReadOnly(instruction.accounts[1]),
                owner = reader.readValue(Address)
            )
        }
    }
}
