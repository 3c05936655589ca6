/*
 * Models the Token-2022 instruction that harvests withheld fees into a mint, and decodes it from a
 * raw instruction. In both directions the mint comes first and every later account is a source. No
 * argument bytes are written or read.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class HarvestWithheldTokensToMintInstruction(
    val mint: AccountWritable,
    val sourceAccounts: List<AccountWritable>
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.HARVEST_WITHHELD_FEES

    /**
     * Source order is kept as given, and an empty list gives an account list holding only the
     * mint.
     */
    override val accounts = listOf(mint) + sourceAccounts

    override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): HarvestWithheldTokensToMintInstruction {
            // drop(1) gives an empty source list when only the mint is present.
            return HarvestWithheldTokensToMintInstruction(
                mint = AccountWritable(instruction.accounts[0]),
                sourceAccounts = instruction.accounts.drop(1).map { AccountWritable(it) }
            )
        }
    }
}
