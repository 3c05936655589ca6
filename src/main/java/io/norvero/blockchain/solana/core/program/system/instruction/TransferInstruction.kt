/*
 * Models a system program transfer of lamports from a signing, writable source to a writable
 * destination. The amount is encoded as an unsigned 64-bit value after the method ID. The
 * companion parser rebuilds an instance from a raw instruction's first two accounts and that
 * amount.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * The constructor is internal, so outside code gets instances only from the parser in its
 * companion or the program's builder.
 */
data class TransferInstruction internal constructor(
    val from: SignerWritable,
    val to: AccountWritable,
    val lamportsAmount: ULong
) : SystemProgramInstruction() {
    override val method: SystemProgram.Methods = SystemProgram.Methods.TRANSFER

    /**
     * The source account comes first and the destination second. Parse maps index 0 and index 1
     * back to them in the same order.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        from,
        to
    )

    override val data: ByteArray = buildMethod { writeUInt64(lamportsAmount) }

    companion object Companion : ProgramMethodInvocationParser {
        /**
         * Only the amount is read from the data; both accounts come from the instruction's first
         * two entries.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): TransferInstruction {
            val amount = reader.readUInt64()
            return TransferInstruction(
                SignerWritable(instruction.accounts[0]),
                AccountWritable(instruction.accounts[1]),
                amount
            )
        }
    }
}
