package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

/**
 * Instruction that asks for the data size of an account of the mint, with the account extension
 * types given by their 16-bit ids (such as 7, ImmutableOwner).
 */
class GetAccountDataSizeInstruction(
    val mint: AccountReadOnly,
    val extensionTypes: List<Int> = listOf(),
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.GET_ACCOUNT_DATA_SIZE

    /**
     * Only the mint, so parse takes the instruction's first account.
     */
    override val accounts = listOf<InstructionAccountReference>(mint)

    override val data = buildMethod {
        extensionTypes.forEach { writeUInt16(it) }
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): GetAccountDataSizeInstruction {
            // The rest of the data is the list of extension types, two bytes each.
            val extensionTypes = List(reader.remainingBytesCount / 2) { reader.readUInt16() }
            return GetAccountDataSizeInstruction(AccountReadOnly(instruction.accounts[0]), extensionTypes)
        }
    }
}
