/*
 * Builds and parses the units request, which carries two 32-bit arguments; the constructor encodes
 * them into data, and the companion parser reads them back into a new instance.
 */
package io.norvero.blockchain.solana.core.program.computebudget.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.computebudget.program.ComputeBudgetProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class RequestUnitsInstruction(
    val units: Int,
    val additionalFee: Int,
) : ComputeBudgetInstruction() {

    override val method: ComputeBudgetProgram.Methods = ComputeBudgetProgram.Methods.REQUEST_UNITS

    override val accounts = emptyList<InstructionAccountReference>()

    /**
     * The order is units, then additionalFee; for example, units 1000 and fee 5 give the id byte,
     * then 1000, then 5.
     */
    override val data = buildMethod {
        writeInt32(units)
        writeInt32(additionalFee)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): RequestUnitsInstruction {
            // Must read units before additionalFee to mirror data, otherwise the two values come
            // back swapped.
            val units = reader.readInt32()
            val additionalFee = reader.readInt32()
            return RequestUnitsInstruction(units, additionalFee)
        }
    }
}
