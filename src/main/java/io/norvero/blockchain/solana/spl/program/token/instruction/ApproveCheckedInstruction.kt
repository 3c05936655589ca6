/*
 * Models a token-program approval that also carries the mint and its decimals, and converts it in
 * both directions. Creating an instance fixes the ordered account list and the encoded payload.
 * The companion's parse rebuilds an instance from an untyped instruction by reading accounts by
 * position and reading the payload in the same order that data writes it.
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

data class ApproveCheckedInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val delegate: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
    val decimals: Int,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.APPROVE_CHECKED

    /**
     * Order matters because parse reads account, mint and delegate from indexes 0, 1 and 2, so
     * these three must come first, followed by whatever addMultisig adds for the authority and
     * signers.
     */
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(account, mint, delegate), authority, multisig)

    /**
     * After the method encoding, the payload holds the amount as a 64-bit value and then decimals
     * as a single byte; decimals.toByte() keeps only the low 8 bits.
     */
    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
        writeByte(decimals.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ): ApproveCheckedInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            val delegate = AccountReadOnly(instruction.accounts[2])
            // Everything from index 3 onward is the authority plus any multisig signers; with
            // exactly three accounts this list is empty, and parseMultisig decides how to handle
            // that.
            val multisigAllAccounts = instruction.accounts.drop(3)
            val (authority, multisig) = parseMultisig(multisigAllAccounts)
            // These reads must follow the write order in data: the amount first, then the decimals
            // byte.
            val amount = reader.readUInt64()
            val decimals = reader.readByte().toInt()
            return ApproveCheckedInstruction(account, mint, delegate, authority, multisig, amount, decimals)
        }
    }
}
