/*
 * Represents the token program's query for an account's data size, pairing the encoder with a
 * parser that rebuilds it from a raw instruction's accounts.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

/**
 * Carries only the mint account and no arguments, so the encoded data holds nothing beyond the
 * method from buildMethod.
 */
class GetAccountDataSizeInstruction(
    val mint: AccountReadOnly,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.GET_ACCOUNT_DATA_SIZE
    /**
     * The single mint reference is the whole account list, so parse looks only at index 0.
     */
    override val accounts: List<InstructionAccountReference> = listOf(mint)
    override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): GetAccountDataSizeInstruction {
            // Any accounts after the first are ignored, and an empty account list throws on the
            // index read.
            return GetAccountDataSizeInstruction(AccountReadOnly(instruction.accounts[0]))
        }
    }
}
