/*
 * Builds and parses the compute unit limit instruction: the constructor encodes units into data,
 * and the companion parser turns the reader's next 32-bit value back into an instance.
 */
package io.norvero.blockchain.solana.core.program.computebudget.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.computebudget.program.ComputeBudgetProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class SetComputeUnitLimitInstruction(
    val units: Int,
) : ComputeBudgetInstruction() {

    override val method: ComputeBudgetProgram.Methods = ComputeBudgetProgram.Methods.SET_COMPUTE_UNIT_LIMIT

    override val accounts = emptyList<InstructionAccountReference>()

    /**
     * For units 200000, data holds the method id byte followed by 200000 as a 32-bit integer; no
     * accounts are referenced.
     */
    override val data = buildMethod {
        writeInt32(units)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): SetComputeUnitLimitInstruction {
            // Mirrors the single write in data.
            val units = reader.readInt32()
            return SetComputeUnitLimitInstruction(units)
        }
    }
}
