/*
 * Models the system-program instruction that upgrades a nonce account, which takes one writable
 * account and no arguments. parse rebuilds it from the first account alone.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class UpgradeNonceAccountInstruction(
    val nonceAddress: AccountWritable,
) : SystemProgramInstruction() {
    override val method = SystemProgram.Methods.UPGRADE_NONCE_ACCOUNT
    override val accounts: List<InstructionAccountReference> = listOf(nonceAddress)
    /**
     * The block is empty, so data holds only what buildMethod itself writes.
     */
    override val data: ByteArray = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        /**
         * Nothing is read from reader, so any trailing payload bytes stay unread; an empty account
         * list fails at index 0.
         */
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): UpgradeNonceAccountInstruction =
            UpgradeNonceAccountInstruction(
                AccountWritable(instruction.accounts[0])
            )
    }
}
