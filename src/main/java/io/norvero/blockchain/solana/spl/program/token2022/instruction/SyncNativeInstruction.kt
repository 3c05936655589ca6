/*
 * Builds and parses the sync-native call, which names a single writable account and carries no
 * fields after its method. Parsing keeps only the first account and never reads from the reader.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class SyncNativeInstruction(
    val account: AccountWritable,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.SYNC_NATIVE

    override val accounts = listOf(account)

    override val data = buildMethod {  }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): SyncNativeInstruction {
            // An empty account list throws here, and any accounts beyond index 0 are dropped, so
            // re-encoding yields just one.
            val account = AccountWritable(instruction.accounts[0])

            return SyncNativeInstruction(
                account
            )
        }
    }
}
