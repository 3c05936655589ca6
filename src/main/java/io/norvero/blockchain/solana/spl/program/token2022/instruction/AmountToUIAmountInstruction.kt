/*
 * Represents a Token-2022 instruction with one read-only mint account and an unsigned 64-bit
 * amount. Its properties encode the instruction, and the companion parser rebuilds it from a raw
 * instruction by reading the same fields back.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

/**
 * The constructor is private, so outside this class new instances come only from parse.
 */
data class AmountToUIAmountInstruction private constructor(
    val mint: AccountReadOnly,
    val amount: ULong,
) : Token2022ProgramInstruction() {
    override val method: Token2022Program.Methods = Token2022Program.Methods.AMOUNT_TO_UI_AMOUNT

    override val accounts: List<InstructionAccountReference> = listOf(mint)

    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AmountToUIAmountInstruction {
            // Only the first account is used, and an empty account list makes this index throw.
            val mint = AccountReadOnly(instruction.accounts[0])
            val amount = reader.readUInt64()
            return AmountToUIAmountInstruction(mint, amount)
        }
    }
}
