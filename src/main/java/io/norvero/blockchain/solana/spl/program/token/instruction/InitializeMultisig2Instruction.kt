/*
 * Encodes and decodes the multisig initialization form that has no rent sysvar. The account list
 * is the multisig account followed by every signer, and the data block writes m as a single byte.
 * The parser reverses this by position, so raw accounts [multisig, s1, s2, s3] yield three
 * signers.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeMultisig2Instruction(
    val account: AccountWritable,
    val signers: List<AccountReadOnly>,
    val m: Int
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.INITALIZE_MULTISIG2
    /**
     * Signers keep the order they are given in, and parse restores that order from the same
     * positions.
     */
    override val accounts: List<InstructionAccountReference> = listOf(account).plus(signers)
    override val data: ByteArray = buildMethod {
        writeByte(m.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): InitializeMultisig2Instruction {
            val account = AccountWritable(instruction.accounts[0])
            // Every account after the multisig account is a signer
            val signers = instruction.accounts.drop(1).map { AccountReadOnly(it) }
            // m is read as one byte, matching the single writeByte in data.
            val m = reader.readByte().toInt()
            return InitializeMultisig2Instruction(account, signers, m)
        }
    }
}
