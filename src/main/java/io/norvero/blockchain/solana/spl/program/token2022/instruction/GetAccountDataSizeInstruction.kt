package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

/**
 * Instruction that asks for an account data size; it has no accounts and no arguments.
 */
class GetAccountDataSizeInstruction() : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.GET_ACCOUNT_DATA_SIZE

    /**
     * No accounts, so parse ignores both the instruction's accounts and the reader.
     */
    override val accounts = listOf<InstructionAccountReference>()

    override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): GetAccountDataSizeInstruction {
            // Reads nothing from the reader, so any trailing bytes are left unread.
            return GetAccountDataSizeInstruction()
        }
    }
}
