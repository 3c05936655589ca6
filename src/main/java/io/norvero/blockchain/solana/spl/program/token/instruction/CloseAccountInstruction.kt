/*
 * Models a token-program close-account instruction, naming the account to close, the destination
 * account and the authority with optional multisig signers. It carries no argument bytes, so parse
 * works only from the account list and never reads from the reader.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class CloseAccountInstruction(
    val account: AccountWritable,
    val destination: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.CLOSE_ACCOUNT
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(account, destination), authority, multisig)
    /**
     * The block is empty, so the payload holds nothing beyond what buildMethod itself writes for
     * the method.
     */
    override val data: ByteArray = buildMethod {}

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): CloseAccountInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val destination = AccountWritable(instruction.accounts[1])
            // Every account after the first two goes to parseMultisig, matching the order
            // addMultisig used when building accounts.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            return CloseAccountInstruction(
                account,
                destination,
                authority,
                multisig,
            )
        }
    }
}
