/*
 * Models a token-program burn that also states the mint's decimals, and converts between its typed
 * fields and a raw account list and byte payload. Construction derives accounts and data once from
 * the fields. The companion's parse rebuilds the same fields from a decoded instruction, so the
 * two sides must agree on account order and byte layout.
 */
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
 * Burn that also carries the mint's decimals, so the amount is checked against the expected
 * precision.
 */
data class BurnCheckedInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
    val decimals: Int,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.BURN_CHECKED
    /**
     * Account and mint come first, in that order, and addMultisig adds the authority and multisig
     * signers after them. Parse mirrors this by handing everything from index 2 onward to
     * parseMultisig.
     */
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(account, mint), authority, multisig)
    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
        // Only the low 8 bits survive toByte, so 9 stays 9 but 300 becomes 44.
        writeByte(decimals.toByte())
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): BurnCheckedInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountWritable(instruction.accounts[1])
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            val amount = reader.readUInt64()
            val decimals = reader.readByte().toInt()

            return BurnCheckedInstruction(
                account,
                mint,
                authority,
                multisig,
                amount,
                decimals,
            )
        }
    }
}
