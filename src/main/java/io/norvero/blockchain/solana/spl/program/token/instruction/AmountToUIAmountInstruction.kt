/*
 * Models the token program's amount-to-UI-amount call, which references one account, the mint, as
 * read-only and carries a 64-bit amount. Encoding appends the amount through buildMethod, and the
 * companion parser rebuilds the instruction from a generic instruction and a reader.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class AmountToUIAmountInstruction private constructor(
    val mint: AccountReadOnly,
    val amount: ULong
) : TokenProgramInstruction() {
    override val method = TokenProgram.Methods.AMOUNT_TO_UI_AMOUNT
    override val accounts: List<InstructionAccountReference> = listOf(mint)
    override val data = buildMethod {
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): AmountToUIAmountInstruction = AmountToUIAmountInstruction(
            AccountReadOnly(instruction.accounts[0]),
            reader.readUInt64()
        )
    }
}
