/*
 * Shared base for associated token account instructions. It fixes the program ID and serialises
 * the instruction data as the method's ID byte followed by whatever bytes the subclass builder
 * writes.
 */
package io.norvero.blockchain.solana.spl.program.ata.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.spl.program.ata.program.AssociatedTokenAccountProgram

abstract class AssociatedTokenAccountInstruction : ProgramInstruction, MethodWriter {
    final override val programID: Address = AssociatedTokenAccountProgram.programID

    abstract override val method: AssociatedTokenAccountProgram.Methods

    override fun buildMethod(builder: BinaryWriter.() -> Unit): ByteArray {
        return BinaryWriter.buildData {
            // The ID byte is written first, so it always comes ahead of any argument bytes the
            // builder appends.
            writeByte(method.id)
            builder()
        }
    }
}
