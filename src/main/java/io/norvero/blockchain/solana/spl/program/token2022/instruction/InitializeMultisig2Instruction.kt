/*
 * Represents the Token-2022 multisig initialization instruction, where the first account is the
 * multisig account and every later account is a signer. Only the required signature count m
 * travels in the instruction data; the number of signers is implied by the account list.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeMultisig2Instruction(
    val account: AccountWritable,
    val signers: List<AccountReadOnly>,
    val m: Int
) : Token2022ProgramInstruction() {

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): InitializeMultisig2Instruction {
            return InitializeMultisig2Instruction(
                account = AccountWritable(instruction.accounts[0]),
                signers = instruction.accounts.drop(1).map(::AccountReadOnly),
                m = reader.readByte().toInt()
            )
        }
    }

    override val method = Token2022Program.Methods.INITALIZE_MULTISIG2
    override val accounts = listOf(account) + signers

    override val data = buildMethod {
        writeByte(m.toByte())
    }
}
