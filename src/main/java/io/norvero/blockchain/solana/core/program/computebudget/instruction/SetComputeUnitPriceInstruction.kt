/*
 * Builds and parses the compute unit price instruction, whose argument is 64-bit rather than
 * 32-bit; the constructor encodes microLamports, and the companion parser reads it back.
 */
package io.norvero.blockchain.solana.core.program.computebudget.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.computebudget.program.ComputeBudgetProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class SetComputeUnitPriceInstruction(
    val microLamports: Long,
) : ComputeBudgetInstruction() {

    override val method: ComputeBudgetProgram.Methods = ComputeBudgetProgram.Methods.SET_COMPUTE_UNIT_PRICE

    override val accounts = emptyList<InstructionAccountReference>()

    override val data = buildMethod {
        // Written as 64 bits, so prices above Int.MAX_VALUE fit; data is the id byte, then this
        // value.
        writeInt64(microLamports)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): SetComputeUnitPriceInstruction {
            // Must stay readInt64 to match writeInt64 in data; a 32-bit read would return a
            // different value.
            val microLamports = reader.readInt64()
            return SetComputeUnitPriceInstruction(microLamports)
        }
    }
}
