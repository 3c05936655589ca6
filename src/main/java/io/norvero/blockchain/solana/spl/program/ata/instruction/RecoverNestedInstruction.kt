/*
 * Models the associated token account program's recover-nested instruction as seven accounts in a
 * fixed order, and rebuilds it from a raw instruction. The data class is used in both directions.
 * When building a transaction, it supplies the method, the ordered account list and the data. When
 * parsing, its companion turns positional accounts back into typed account roles.
 */
package io.norvero.blockchain.solana.spl.program.ata.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.ata.program.AssociatedTokenAccountProgram

data class RecoverNestedInstruction(
    val nestedAccount: AccountWritable,
    val nestedMint: AccountReadOnly,
    val tokenAccount: AccountWritable,
    val owner: AccountReadOnly,
    val ownerMint: AccountReadOnly,
    val realOwner: SignerWritable,
    val tokenProgram: AccountReadOnly
): AssociatedTokenAccountInstruction() {
    /**
     * Links the instruction to enum entry RECOVER_NESTED, whose byte id 2 is the value the
     * program's dispatcher uses to route parsing back to this companion.
     */
    override val method = AssociatedTokenAccountProgram.Methods.RECOVER_NESTED

    /**
     * This order is the wire order, and parse reads the same indices 0 through 6, so reordering
     * one without the other swaps account roles.
     */
    override val accounts: List<InstructionAccountReference> = listOf(nestedAccount, nestedMint, tokenAccount, owner, ownerMint, realOwner, tokenProgram)

    /**
     * The block is empty, so the instruction carries no arguments beyond whatever buildMethod
     * itself writes.
     */
    override val data = buildMethod { }

    companion object: ProgramMethodInvocationParser {
        /**
         * Takes accounts purely by position and reads nothing for arguments. An instruction with
         * fewer than seven accounts fails at the index lookup.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction {
            return RecoverNestedInstruction(
                AccountWritable(instruction.accounts[0]),
                AccountReadOnly(instruction.accounts[1]),
                AccountWritable(instruction.accounts[2]),
                AccountReadOnly(instruction.accounts[3]),
                AccountReadOnly(instruction.accounts[4]),
                SignerWritable(instruction.accounts[5]),
                AccountReadOnly(instruction.accounts[6])
            )
        }
    }
}
