/*
 * Builds and parses the token program's revoke call. When building, the writable account comes
 * first, followed by the authority and any multisig signers via addMultisig. The parser reverses
 * this. The method carries no fields, so the reader is never consulted.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class RevokeInstruction(
    val account: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.REVOKE

    /**
     * Order matters: parse takes index 0 as the account and hands everything after it to
     * parseMultisig.
     */
    override val accounts = addMultisig(listOf(account), authority, multisig)

    override val data = buildMethod {  }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): RevokeInstruction {
            // An empty account list throws here, because list indexing is unchecked.
            val account = AccountWritable(instruction.accounts[0])

            val (authority, multisig) = parseMultisig(instruction.accounts.drop(1))

            return RevokeInstruction(
                account, authority, multisig
            )
        }
    }
}
