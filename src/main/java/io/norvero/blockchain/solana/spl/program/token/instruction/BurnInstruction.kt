/*
 * Models a token-program burn of a raw amount with no decimals field, mapping its typed fields to
 * an account list and byte payload and back again. The properties are computed once at
 * construction. Parse on the companion reverses them from an instruction's accounts and from a
 * reader whose next bytes hold the amount.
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
 * Burn of an amount of raw base units, with no decimals check.
 */
data class BurnInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.BURN
    override val accounts: List<InstructionAccountReference> =
        addMultisig(listOf(account, mint), authority, multisig)
    override val data: ByteArray = buildMethod {
        // The amount is the only field written, as an unsigned 64-bit value, so parse reads
        // exactly one readUInt64.
        writeUInt64(amount)
    }

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): BurnInstruction {
            // Positions 0 and 1 must be present, and a list with fewer than two accounts makes
            // this indexing throw before the reader is touched.
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountWritable(instruction.accounts[1])
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            val amount = reader.readUInt64()
            return BurnInstruction(
                account,
                mint,
                authority,
                multisig,
                amount
            )
        }
    }
}
