/*
 * Models a plain token transfer of an amount between two writable accounts under an authority, and
 * converts it both ways. Unlike the checked form it carries no mint and no decimals, so its data
 * is only the method byte and the amount.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.token.Transfer

data class TransferInstruction internal constructor (
    override val from: AccountWritable,
    override val to: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    override val amount: ULong
) : TokenProgramInstruction(), Transfer {

    override val method = TokenProgram.Methods.TRANSFER
    /**
     * The order is from, to, then the authority and any signers, which matches the indexes that
     * parse reads below.
     */
    override val accounts = addMultisig(listOf(from, to), authority, multisig)
    override val data = buildMethod {
        writeUInt64(amount)
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): TransferInstruction {
            val from = AccountWritable(instruction.accounts[0])
            val to = AccountWritable(instruction.accounts[1])
            // Everything after index 1 is the authority part; for example, five accounts give one
            // authority and two signers.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            val amount = reader.readUInt64()
            return TransferInstruction(from, to, authority, multisig, amount)
        }
    }
}
