/*
 * Represents the System Program allocate call on one signing, writable account, with the requested
 * space as its only argument; the data block writes that argument and the companion parser reads
 * it back in the same order.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class AllocateInstruction(
    val account: SignerWritable,
    val space: Long
) : SystemProgramInstruction() {

    override val method = SystemProgram.Methods.ALLOCATE

    override val accounts: List<InstructionAccountReference> = listOf(account)

    override val data = buildMethod {
        // Space is written as a 64-bit integer, matching the readInt64 call in parse.
        writeInt64(space)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AllocateInstruction {
            // Only the first account is used; any further entries in the instruction are ignored.
            val account = SignerWritable(instruction.accounts[0])
            val space = reader.readInt64()

            return AllocateInstruction(account, space)
        }
    }
}
