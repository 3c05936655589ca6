/*
 * Models withdrawing an amount from a nonce account to a destination under a signing authority,
 * and rebuilds the same from a decoded instruction. The two sysvar accounts are fixed constants,
 * so the constructor omits them and parse skips their positions.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RECENT_BLOCKHASHES_PUBKEY
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class WithdrawNonceAccountInstruction(
    val nonceAddress: AccountWritable,
    val destination: AccountWritable,
    val authority: SignerReadOnly,
    val amount: Long
) : SystemProgramInstruction() {
    override val method = SystemProgram.Methods.WITHDRAW_NONCE_ACCOUNT
    /**
     * There are five accounts in this fixed order: nonce, destination, recent-blockhashes sysvar,
     * rent sysvar, authority. parse depends on the authority sitting at index 4.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        nonceAddress,
        destination,
        AccountReadOnly(SYSVAR_RECENT_BLOCKHASHES_PUBKEY),
        AccountReadOnly(SYSVAR_RENT_PUBKEY),
        authority
    )
    /**
     * The amount is written as a signed 64-bit value, matching the signed read in parse.
     */
    override val data: ByteArray = buildMethod {
        writeInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        /**
         * Indices 2 and 3 are never read because the sysvars come from constants, but the list
         * must still hold at least five entries.
         */
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): WithdrawNonceAccountInstruction =
            WithdrawNonceAccountInstruction(
                AccountWritable(instruction.accounts[0]),
                AccountWritable(instruction.accounts[1]),
                SignerReadOnly(instruction.accounts[4]),
                reader.readInt64()
            )
    }
}
