/*
 * Encodes and parses a token-program instruction that thaws a token account, using the account,
 * its mint and an authority that may be backed by multisig signers. Building writes no argument
 * bytes. Parsing expects the account, then the mint, then the authority accounts, in the same
 * order that accounts lists them.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class ThawAccountInstruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.THAW_ACCOUNT

    /**
     * The writable account and the read-only mint come first, in that order, ahead of the
     * authority and signers; parse relies on these positions.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        listOf(account, mint),
        authority,
        multisig,
    )

    override val data: ByteArray = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ): ThawAccountInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            // drop(2) skips the account and mint at indices 0 and 1, so parseMultisig sees only
            // the authority and signers; with fewer than two accounts, the lookups above throw
            // first.
            val (authority, multisig) = TokenProgramInstruction.parseMultisig(instruction.accounts.drop(2))
            return ThawAccountInstruction(
                account,
                mint,
                authority,
                multisig,
            )
        }
    }
}
