/*
 * Models the older initialize-account call, where the owner is passed as an account instead of in
 * the data. The account list adds the rent sysvar as a fourth read-only entry. A built instruction
 * therefore carries four references, while the parser reads only the first three and lets the
 * constructor add the sysvar again.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeAccountInstruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: AccountReadOnly,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.INITIALIZE_ACCOUNT

    override val accounts: List<InstructionAccountReference> = listOf(
        account,
        mint,
        authority,
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )

    /**
     * No arguments are written, because every input to this method travels as an account.
     */
    override val data = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        /**
         * Indices 0 to 2 must follow the order in accounts, and an instruction with fewer than
         * three accounts makes these lookups throw.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) = InitializeAccountInstruction(
            AccountWritable(instruction.accounts[0]),
            AccountReadOnly(instruction.accounts[1]),
            AccountReadOnly(instruction.accounts[2]),
        )
    }
}
