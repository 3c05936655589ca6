/*
 * Represents a Token-2022 approve instruction with a writable token account, a read-only delegate,
 * an authority with optional multisig signers, and an amount. Its account list and data bytes are
 * built from these fields. The companion parser reverses this by reading the accounts by position
 * and the amount from the reader.
 */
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

data class ApproveInstruction internal constructor(
    val account: AccountWritable,
    val delegate: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong
) : Token2022ProgramInstruction() {
    override val method: Token2022Program.Methods = Token2022Program.Methods.APPROVE

    /**
     * The two fixed accounts come first, matching indices 0 and 1 in parse, and addMultisig adds
     * the authority and signers after them.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        listOf(account, delegate),
        authority,
        multisig
    )

    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ApproveInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val delegate = AccountReadOnly(instruction.accounts[1])
            // drop(2) skips the account and the delegate, so only the authority and signers reach
            // parseMultisig.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            val amount = reader.readUInt64()
            return ApproveInstruction(account, delegate, authority, multisig, amount)
        }
    }
}
