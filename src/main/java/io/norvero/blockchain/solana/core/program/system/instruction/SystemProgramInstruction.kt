/*
 * Shared base for system program instructions: it fixes the program ID and puts the method ID in
 * front of every encoded instruction.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction

abstract class SystemProgramInstruction() : ProgramInstruction, MethodWriter {

    final override val programID: Address = SystemProgram.programID

    abstract override val method: SystemProgram.Methods

    /**
     * Subclasses call this while initializing data, so they declare method above data. Otherwise
     * method would still be null here when its id is read.
     */
    override fun buildMethod(builder: BinaryWriter.() -> Unit): ByteArray =
        BinaryWriter.buildData {
            writeInt32(method.id)
            builder()
        }

}
