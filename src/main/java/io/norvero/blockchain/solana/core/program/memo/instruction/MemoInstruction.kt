/*
 * Models a Memo program call: the memo text becomes the instruction data, and each signer becomes
 * a read-only signer account. The companion's parse reverses this by treating every account of an
 * incoming instruction as a read-only signer and reading the data back as text.
 */
package io.norvero.blockchain.solana.core.program.memo.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.memo.program.MemoProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class MemoInstruction(
    val memo: String,
    val signers: List<SignerReadOnly>
) : ProgramInstruction {

    override val programID: Address = MemoProgram.programID
    override val method: Enum<MemoProgram.Methods> = MemoProgram.Methods.MEMO
    override val accounts: List<InstructionAccountReference> = signers
    override val data: ByteArray = BinaryWriter.buildData {
        // Kotlin's toByteArray() and String(ByteArray) both default to UTF-8, so the text survives
        // a build-then-parse round trip.
        val memoBytes = memo.toByteArray()
        writeBytes(memoBytes)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): MemoInstruction {
            val signers = instruction.accounts.map { SignerReadOnly(it) }
            // The memo consumes every remaining byte, so nothing can follow it in the data.
            val memo = String(reader.readRemainingBytes())
            return MemoInstruction(memo, signers)
        }
    }
}
