/*
 * Models the Token-2022 mint-to-checked instruction, pairing a typed constructor that produces
 * accounts and data with a companion parser that decodes them. The accounts are the mint and the
 * target account, followed by the authority and any multisig signers as arranged by addMultisig.
 * The data carries the amount and then the decimals byte, and parse reads both in that order.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class MintToCheckedInstruction(
    val mint: AccountWritable,
    val account: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
    val decimals: Int,
) : Token2022ProgramInstruction() {

    override val method = Token2022Program.Methods.MINT_TO_CHECKED
    /**
     * The mint and target come first because parse reads them at indices 0 and 1 and passes the
     * rest to parseMultisig, so both sides must keep this order.
     */
    override val accounts = addMultisig(
        listOf(
            mint,
            account,
        ),
        authority,
        multisig,
    )

    override val data = buildMethod {
        // The amount fills 8 bytes and decimals 1 byte, 9 argument bytes in all, in the order
        // parse reads them.
        writeUInt64(amount)
        writeByte(decimals.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction {
            val mint = AccountWritable(instruction.accounts[0])
            val account = AccountWritable(instruction.accounts[1])

            // Every account from index 2 on is treated as the authority plus optional multisig
            // signers.
            val (authority, multisig) = Token2022ProgramInstruction.parseMultisig(instruction.accounts.drop(2))

            val amount = reader.readUInt64()
            // This read comes after readUInt64 because data writes decimals after the amount.
            val decimals = reader.readByte()

            return MintToCheckedInstruction(
                mint = mint,
                account = account,
                authority = authority,
                multisig = multisig,
                amount = amount,
                decimals = decimals.toInt(),
            )
        }
    }
}
