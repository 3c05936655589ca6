/*
 * Encodes and decodes the multisig initialization form that carries the rent sysvar. The multisig
 * account comes first, the rent sysvar second and the signers after it, while the data block holds
 * m as one byte. Parse drops the first two accounts, so accounts [multisig, rent, s1, s2] give two
 * signers. The rent entry is not read back; the constructor adds it again.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeMultisigInstruction(
    val account: AccountWritable,
    val signers: List<AccountReadOnly>,
    val m: Int
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.INITIALIZE_MUTLISIG
    /**
     * The rent sysvar must stay at index 1, because parse skips exactly two accounts before taking
     * signers.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        account,
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )
        .plus(signers)
    override val data: ByteArray = buildMethod {
        writeByte(m.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): InitializeMultisigInstruction {
            val account = AccountWritable(instruction.accounts[0])
            // Skip the multisig account and the rent sysvar; the rest are signers
            val signers = instruction.accounts.drop(2).map { AccountReadOnly(it) }
            val m = reader.readByte().toInt()
            return InitializeMultisigInstruction(account, signers, m)
        }
    }
}
