/*
 * Builds and parses the heap frame request: the constructor encodes byteSize into data, and the
 * companion parser rebuilds an instance from a reader.
 */
package io.norvero.blockchain.solana.core.program.computebudget.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.computebudget.program.ComputeBudgetProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class RequestHeapFrameInstruction(
    val byteSize: Int,
) : ComputeBudgetInstruction() {

    override val method: ComputeBudgetProgram.Methods = ComputeBudgetProgram.Methods.REQUEST_HEAP_FRAME

    override val accounts = emptyList<InstructionAccountReference>()

    /**
     * Declared after method because buildMethod reads method while this subclass is still being
     * constructed; the result is the id byte, then byteSize as a 32-bit integer.
     */
    override val data = buildMethod {
        writeInt32(byteSize)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): RequestHeapFrameInstruction {
            // Reads in the same order that data writes, so building and parsing stay in step.
            val byteSize = reader.readInt32()
            return RequestHeapFrameInstruction(byteSize)
        }
    }
}
