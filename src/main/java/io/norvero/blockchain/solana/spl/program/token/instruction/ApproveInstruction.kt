/*
 * Models the plain token-program approval, which has an amount but no mint or decimals, and
 * converts it in both directions. Creating an instance fixes the account list and the encoded
 * payload. The companion's parse rebuilds an instance from an untyped instruction by position, so
 * the account order here and in parse must stay aligned.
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

data class ApproveInstruction internal constructor(
    val account: AccountWritable,
    val delegate: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.APPROVE

    /**
     * The account goes at index 0 and the delegate at index 1, matching parse; the authority and
     * multisig signers follow through addMultisig.
     */
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(account, delegate), authority, multisig)

    /**
     * Only the 64-bit amount follows the method encoding, so unlike the checked variant there is
     * no decimals byte to read back.
     */
    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ): ApproveInstruction {
            // If the instruction has fewer than two accounts, this indexing throws rather than
            // returning a partial result.
            val account = AccountWritable(instruction.accounts[0])
            val delegate = AccountReadOnly(instruction.accounts[1])
            // Accounts from index 2 onward hold the authority and any signers; for example, five
            // accounts leave three for parseMultisig.
            val multisigAllAccounts = instruction.accounts.drop(2)
            val (authority, multisig) = parseMultisig(multisigAllAccounts)
            val amount = reader.readUInt64()
            return ApproveInstruction(account, delegate, authority, multisig, amount)
        }
    }
}
