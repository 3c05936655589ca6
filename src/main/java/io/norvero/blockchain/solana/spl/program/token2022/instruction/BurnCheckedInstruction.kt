/*
 * Models a Token-2022 checked burn and converts it both ways: the properties encode accounts and
 * data for sending, and the companion parser rebuilds an instance from a raw instruction and a
 * reader. Both directions must keep the same order, with account and mint first, then authority
 * and signers, and amount before the decimals byte.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class BurnCheckedInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
    val decimals: Int,
): Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.BURN_CHECKED
    /**
     * Account and mint must occupy positions zero and one, because parse reads them back by index
     * and passes only the remainder to parseMultisig.
     */
    override val accounts = addMultisig(listOf(account, mint), authority, multisig)
    override val data = buildMethod {
        writeUInt64(amount)
        writeByte(decimals.toByte())
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): BurnCheckedInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountWritable(instruction.accounts[1])
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            val amount = reader.readUInt64()
            // Reads back the single byte written by decimals.toByte(), so decimals 6 round-trips
            // as 6.
            val decimals = reader.readByte().toInt()
            return BurnCheckedInstruction(account, mint, authority, multisig, amount, decimals)
        }
    }
}
