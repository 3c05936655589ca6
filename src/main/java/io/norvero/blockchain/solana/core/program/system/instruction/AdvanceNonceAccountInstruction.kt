/*
 * Models the System Program nonce-advance call as a typed instruction that can be serialized and
 * also rebuilt from a generic UnknownProgramInstruction. Only the nonce account and the authority
 * are stored as fields. The recent-blockhashes sysvar is inserted between them in the account
 * list, so encoding and parsing agree on positions 0, 1 and 2.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RECENT_BLOCKHASHES_PUBKEY
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class AdvanceNonceAccountInstruction(
    val nonceAddress: AccountWritable,
    val authority: SignerReadOnly
) : SystemProgramInstruction() {

    override val method = SystemProgram.Methods.ADVANCE_NONCE_ACCOUNT

    /**
     * Order matters: parse takes the authority from index 2, so the sysvar must stay at index 1.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        nonceAddress,
        AccountReadOnly(SYSVAR_RECENT_BLOCKHASHES_PUBKEY),
        authority
    )

    // No arguments
    override val data = buildMethod {
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AdvanceNonceAccountInstruction {
            // Index 1 is skipped because the sysvar reference is rebuilt from its constant rather
            // than read from the instruction.
            val nonceAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[2])

            return AdvanceNonceAccountInstruction(nonceAddress, authority)
        }
    }
}
