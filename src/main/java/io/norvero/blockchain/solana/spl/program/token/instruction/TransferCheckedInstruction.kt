/*
 * Models a checked token transfer, which carries the mint and the token's decimals along with the
 * amount, and converts it both ways. Building derives the account list and the data bytes when the
 * object is made. The companion parser reverses this: it reads the accounts by position and reads
 * the amount and then the decimals from the reader. Both sides depend on the same account order
 * and field order.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.token.Transfer

data class TransferCheckedInstruction internal constructor(
    override val from: AccountWritable,
    val mint: AccountReadOnly,
    override val to: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    override val amount: ULong,
    val decimals: Int
) : TokenProgramInstruction(), Transfer {
    override val method = TokenProgram.Methods.TRANSFER_CHECKED
    /**
     * The order is from, mint, to, then the authority and its signers; parse reads from index 0,
     * the mint from 1, to from 2 and the authority part from 3.
     */
    override val accounts = addMultisig(listOf(from, mint, to), authority, multisig)
    /**
     * The data is the method byte, then the amount as an unsigned 64-bit value, then decimals as
     * one byte; toByte keeps only the low eight bits, so 256 is written as 0.
     */
    override val data = buildMethod {
        writeUInt64(amount)
        writeByte(decimals.toByte())
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): TransferCheckedInstruction {
            val from = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            val to = AccountWritable(instruction.accounts[2])
            // Accounts from index 3 onward are split into the authority and its signers; with
            // exactly four accounts the multisig list is empty.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(3))
            val amount = reader.readUInt64()
            val decimals = reader.readByte().toInt()
            return TransferCheckedInstruction(from, mint, to, authority, multisig, amount, decimals)
        }
    }

}
