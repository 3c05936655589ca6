/*
 * Models the token program's freeze-account call as a value that can both encode itself and be
 * rebuilt from a raw instruction. The account and mint are passed with the authority and multisig
 * signers to addMultisig to form the account list, the data carries no arguments, and parse reads
 * the accounts back in the same order.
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

data class FreezeAccountInstruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.FREEZE_ACCOUNT
        /**
         * Order matters: account first, then mint, so parse can read them back from positions 0
         * and 1.
         */
        override val accounts: List<InstructionAccountReference> = addMultisig(listOf(account, mint), authority, multisig)
        override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): FreezeAccountInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            // Every account after index 1 belongs to the authority and its signers; a list with
            // fewer than two accounts makes the index reads above throw.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))

            return FreezeAccountInstruction(
                account,
                mint,
                authority,
                multisig,
            )
        }
    }
}
