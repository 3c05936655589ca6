package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

/**
 * The "Revoke" operation of the [TokenProgram]. It carries no data.
 *
 * Accounts expected by this instruction:
 *
 * . [account] The account the revocation applies to.
 *
 * . [authority] May be a single Signer, or the address of a Multisig
 *   whose signers are given in [multisig].
 */
data class RevokeInstruction(
        val account: AccountWritable,
        val authority: Address,
        val multisig: List<SignerReadOnly>) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.REVOKE
    /**
     * Only one fixed account precedes the authority, unlike the mint instructions, which have two.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(listOf(account), authority, multisig)
    /**
     * No payload is written, so the data is just the method tag.
     */
    override val data: ByteArray = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): RevokeInstruction {
            // An empty account list makes this throw.
            val account = AccountWritable(instruction.accounts[0])
            // Dropping only one account matches the single fixed account in accounts; changing
            // either side alone would misalign authority.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(1))
            return RevokeInstruction(account, authority, multisig)
        }
    }
}
