/*
 * Models the Token-2022 mint-to instruction, which differs from the checked variant only in
 * carrying no decimals byte. The constructor produces the mint, the destination, and the authority
 * with any multisig signers through addMultisig. The companion parse reverses this by reading the
 * fixed accounts by index, the rest through parseMultisig, and then the amount.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class MintToInstruction(
    val mint: AccountWritable,
    val destination: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
) : Token2022ProgramInstruction() {

    override val method = Token2022Program.Methods.MINT_TO
    /**
     * The mint at index 0 and the destination at index 1 must stay first, because parse reads them
     * at those indices.
     */
    override val accounts = addMultisig(
        listOf(
            mint,
            destination,
        ),
        authority,
        multisig,
    )

    override val data = buildMethod {
        // The amount is the only argument: 8 bytes, which parse reads back with readUInt64.
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): MintToInstruction {
            val mint = AccountWritable(instruction.accounts[0])
            val destination = AccountWritable(instruction.accounts[1])

            // Accounts from index 2 onward hold the authority and then any multisig signers.
            val (authority, multisig) = Token2022ProgramInstruction.parseMultisig(instruction.accounts.drop(2))

            val amount = reader.readUInt64()

            return MintToInstruction(
                mint = mint,
                destination = destination,
                authority = authority,
                multisig = multisig,
                amount = amount,
            )
        }
    }
}
