/*
 * Models a Token-2022 burn without a decimals check: the properties encode it for sending, and the
 * companion parser decodes it from a raw instruction. Unlike BurnCheckedInstruction, the payload
 * is only the 64-bit amount, so no decimals byte follows.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class BurnInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
): Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.BURN
    override val accounts = addMultisig(listOf(account, mint), authority, multisig)
    override val data = buildMethod {
        writeUInt64(amount)
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): BurnInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountWritable(instruction.accounts[1])
            // The accounts after the first two hold the authority followed by any signers; the
            // index access above throws when fewer than two accounts are present.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            // This is the only payload field, so it must be the next value in the reader, matching
            // the single write in data.
            val amount = reader.readUInt64()
            return BurnInstruction(account, mint, authority, multisig, amount)
        }
    }
}
