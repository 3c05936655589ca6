package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

/**
 * The "Mint to" operation of the [TokenProgram].
 *
 * Accounts expected by this instruction:
 *
 * . [mint] The Mint Account.
 *
 * . [destination] The Target Account.
 *
 * . [authority] The mint authority. May be a single Signer, or the address of a Multisig
 *   whose signers are given in [multisig].
 *
 * Data for this instruction is:
 *
 * . [amount] written as an unsigned 64-bit integer.
 */
data class MintToInstruction(
    val mint: AccountWritable,
    val destination: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.MINT_TO
    /**
     * The mint and destination come first in this order; the authority and any multisig signers
     * follow, and parse depends on these positions.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        listOf(mint, destination), authority, multisig)
    override val data: ByteArray = buildMethod {
        // Only the amount follows the method tag, written as 8 bytes.
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): MintToInstruction {
            // Fewer than two accounts makes this throw an index exception.
            val mint = AccountWritable(instruction.accounts[0])
            val destination = AccountWritable(instruction.accounts[1])
            // Accounts from index 2 onward are taken as authority plus signers, so an extra
            // trailing account would be treated as a multisig signer.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            // The reader is assumed to start right after the method tag, with the amount next.
            val amount = reader.readUInt64()
            return MintToInstruction(mint, destination, authority, multisig, amount)
        }
    }
}
