/*
 * Represents the System Program assign call, which names a new owning program for a single
 * signing, writable account. The program address is the only argument in the data, and parse
 * rebuilds the instruction from the first account and that address.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class AssignInstruction(
    val account: SignerWritable,
    val targetProgram: Address
) : SystemProgramInstruction() {

    override val method = SystemProgram.Methods.ASSIGN

    /**
     * Only one account is referenced, so parse reads just index 0.
     */
    override val accounts: List<InstructionAccountReference> = listOf(account)

    override val data = buildMethod {
        writeValue(targetProgram)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AssignInstruction {

            val account = SignerWritable(instruction.accounts[0])
            // The address is the only field read after the method, mirroring the data block.
            val targetProgram = reader.readValue(Address)

            return AssignInstruction(account, targetProgram)
        }
    }
}
