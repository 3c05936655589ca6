/*
 * Shared base for compute budget program instructions: each subclass supplies its method, and this
 * class fixes the target program and puts that method's id at the start of every encoded payload.
 */
package io.norvero.blockchain.solana.core.program.computebudget.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.computebudget.program.ComputeBudgetProgram
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction

abstract class ComputeBudgetInstruction : ProgramInstruction, MethodWriter {
    abstract override val method: ComputeBudgetProgram.Methods

    /**
     * Final, so no subclass can point a compute budget instruction at another program.
     */
    final override val programID: Address = ComputeBudgetProgram.programID

    override fun buildMethod(builder: BinaryWriter.() -> Unit): ByteArray = BinaryWriter.buildData {
        // The method id byte comes first, followed by the method's own arguments
        writeByte(method.id.toByte())
        builder()
    }
}
