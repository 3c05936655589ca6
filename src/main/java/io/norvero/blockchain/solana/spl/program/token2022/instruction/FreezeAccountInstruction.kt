/*
 * Describes the Token-2022 freeze-account call as a data class and decodes one back from a raw
 * instruction. The constructor orders the accounts as the frozen account, the mint, then the
 * authority with any multisig signers. Parse reads them back in that same order, so the two must
 * change together. No argument bytes follow the method, and the reader is left unused.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

@Suppress("unused", "MemberVisibilityCanBePrivate")
data class FreezeAccountInstruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.FREEZE_ACCOUNT

    /**
     * Position matters: parse expects the account at index 0 and the mint at index 1.
     */
    override val accounts = addMultisig(listOf(account, mint), authority, multisig)

    /**
     * The empty block writes nothing beyond what buildMethod adds for the method itself.
     */
    override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): FreezeAccountInstruction {
            // With fewer than two accounts, these index reads throw instead of returning a partial
            // instruction.
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            // Remaining accounts hold the authority followed by optional multisig signers
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            return FreezeAccountInstruction(
                account = account,
                mint = mint,
                authority = authority,
                multisig = multisig
            )
        }
    }
}
