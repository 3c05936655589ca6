package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

/**
 * Thaw account from token freeze instruction.
 *
 * Accounts expected:
 *
 * **Single signer**
 *
 * | # | R/W | Description |
 * |---|-----|--------------------------|
 * | 0 | W   | The account to thaw.     |
 * | 1 | R   | The token mint.          |
 * | 2 | R   | The mint freeze authority|
 *
 * **Multiple signers**
 *
 * | # | R/W | Description              |
 * |---|-----|--------------------------|
 * | 0 | W   | The account to thaw.     |
 * | 1 | R   | The token mint.          |
 * | 2 | R   | The mint freeze authority|
 * | 3 | R   | Signer[0]                |
 * | 4 | R   | Signer[1]                |
 * | 5 | R   | Signer[2-10]             |
 *
 */
data class ThawAccountInstruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.THAW_ACCOUNT

    /**
     * The order account, mint, authority must match the indices in the table above, because the
     * program reads accounts by position.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(listOf(account, mint), authority, multisig)

    /**
     * This instruction carries no arguments, so the data is only the method id that buildMethod
     * writes.
     */
    override val data: ByteArray = buildMethod {  }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ThawAccountInstruction {
            // Fixed positions follow the account table. Fewer than three accounts makes this
            // indexing throw.
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            // After dropping the account and mint, index 0 is the authority and any remaining
            // entries are the multisig signers.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            return ThawAccountInstruction(
                account=account,
                mint=mint,
                authority=authority,
                multisig=multisig,
            )
        }
    }
}
