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
import io.norvero.blockchain.solana.spl.token.Transfer

/**
 * Transfers tokens from one account to another either directly or via a
 * delegate.  If this account is associated with the native mint then equal
 * amounts of SOL and Tokens will be transferred to the destination account.
 *
 * This instruction differs from Transfer in that the token mint and decimals
 * value is checked by the caller.  This may be useful when creating
 * transactions offline or within a hardware wallet.
 *
 * Accounts expected:
 *
 * **Single delegate**
 *
 * | # | R/W | Description                    |
 * |---|-----|--------------------------------|
 * | 0 | W   | The source account.            |
 * | 1 | R   | The token mint.                |
 * | 2 | W   | The destination account.       |
 * | 3 | R   | The source account's owner/delegate |
 *
 * **Multisignature or NFT-owner delegate**
 *
 * | # | R/W | Description                    |
 * |---|-----|--------------------------------|
 * | 0 | W   | The source account.            |
 * | 1 | R   | The token mint.                |
 * | 2 | W   | The destination account.       |
 * | 3 | R   | The source account's multisignature/NFT-owner delegate |
 * | 4 | R   | Signer[0]                      |
 * | 5 | R   | Signer[1]                      |
 * | 6 | R   | Signer[2-10]                   |
 *
 */
data class TransferCheckedInstruction(
    override val from: AccountWritable,
    val mint: AccountReadOnly,
    override val to: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    override val amount: ULong,
    val decimals: Int,
    val extraAccounts: List<InstructionAccountReference>,
) : Token2022ProgramInstruction(), Transfer {
    override val method = Token2022Program.Methods.TRANSFER_CHECKED

    /**
     * The mint sits between the source and the destination, matching indices 0 to 2 in the table.
     * The authority and any signers follow from index 3, then the extra accounts (such as those of a
     * transfer hook).
     */
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(from, mint, to), authority, multisig) + extraAccounts

    /**
     * The payload is the amount as a 64-bit unsigned value followed by decimals as a single byte.
     * The fields are written in the order the reader consumes them.
     */
    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
        // toByte keeps only the low 8 bits of decimals. For example, 9 stays 9, but 300 would be
        // written as 44.
        writeByte(decimals.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): TransferCheckedInstruction {
            // The account positions follow the table: source at 0, mint at 1, destination at 2.
            val from = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            val to = AccountWritable(instruction.accounts[2])
            // Dropping the first three accounts leaves the authority at index 0, any multisig
            // signers after it, then the extra accounts, which do not sign.
            val authorityAndSigners = instruction.accounts.drop(3)
            val signerCount = 1 + authorityAndSigners.drop(1).takeWhile { it.isSigner }.size
            val (authority, multisig) = parseMultisig(authorityAndSigners.take(signerCount))
            val extraAccounts = authorityAndSigners.drop(signerCount)
            // The reads must follow the write order of data, with the 64-bit amount first and then
            // the one-byte decimals.
            val amount = reader.readUInt64()
            val decimals = reader.readByte().toInt()
            return TransferCheckedInstruction(from, mint, to, authority, multisig, amount, decimals, extraAccounts)
        }
    }
}
