/*
 * Encodes and parses a token-program instruction that names a single writable account and carries
 * no arguments. The instruction data holds only what buildMethod itself produces, and parsing
 * takes just the first account.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class SyncNativeInstruction(
    val account: AccountWritable,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.SYNC_NATIVE

    override val accounts: List<InstructionAccountReference> = listOf(account)

    /**
     * The empty block adds no argument bytes after whatever buildMethod writes.
     */
    override val data: ByteArray = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ): SyncNativeInstruction {
            // Any accounts after index 0 are ignored, and an empty account list throws here.
            val account = AccountWritable(instruction.accounts[0])
            return SyncNativeInstruction(account)
        }
    }
}
