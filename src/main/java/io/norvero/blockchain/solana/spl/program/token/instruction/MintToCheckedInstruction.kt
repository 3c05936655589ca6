package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

/**
 * The "Mint to Checked" operation of the [TokenProgram].
 *
 * Accounts expected by this instruction:
 *
 * . [mint] The Mint Account.
 * . [account] The Target Account.
 * . [authority] The mint authority. May be a single Signer, or the address of a Multisig
 *   whose signers are given in [multisig].
 *
 * Data for this instruction is:
 *
 * . [amount] written as an unsigned 64-bit integer.
 * . [decimals] written as a single byte.
 */
data class MintToCheckedInstruction(
        val mint: AccountWritable,
        val account: AccountWritable,
        val authority: Address,
        val multisig: List<SignerReadOnly>,
        val amount: ULong,
        val decimals: Int) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.MINT_TO_CHECKED
    /**
     * Account order is fixed: mint, target, then authority and any multisig signers; parse reads
     * them back by the same positions.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(listOf(mint, account), authority, multisig)
    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
        // Only the low 8 bits of decimals are written, so a value above 255 is truncated here and
        // parse would read back a different number.
        writeByte(decimals.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction {
            // Indices 0 and 1 must exist; fewer than two accounts throws before anything else is
            // read.
            val mint = AccountWritable(instruction.accounts[0])
            val account = AccountWritable(instruction.accounts[1])
            // Everything after the first two accounts is handed over as authority followed by
            // signers; an empty multisig list means a single signer.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            // Amount is read before decimals because buildMethod writes them in that order.
            val amount = reader.readUInt64()
            // toInt on a Byte keeps the sign, so a stored byte above 127 comes back negative.
            val decimals = reader.readByte().toInt()
            return MintToCheckedInstruction(mint, account, authority, multisig, amount, decimals)
        }
    }
}
