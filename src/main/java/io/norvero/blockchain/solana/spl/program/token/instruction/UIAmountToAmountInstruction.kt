package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

/**
 * Converts a human-readable amount string into a raw integer amount for the given mint; only the
 * mint account is referenced.
 */
internal data class UIAmountToAmountInstruction(
    val mint: AccountReadOnly,
    val uiAmount: String,
) : TokenProgramInstruction() {

    override val method = TokenProgram.Methods.UI_AMOUNT_TO_AMOUNT

    override val accounts: List<InstructionAccountReference> = listOf(mint)

    /**
     * Payload is the method selector followed by the amount's UTF-8 bytes, with no length prefix;
     * parse reads the rest of the data back as the string.
     */
    override val data = buildMethod {
        writeBytes(uiAmount.toByteArray())
    }

    companion object : ProgramMethodInvocationParser {
        /**
         * Expects at least one account; accounts[0] is taken as the mint, otherwise indexing
         * throws.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) =
            UIAmountToAmountInstruction(
                mint = AccountReadOnly(instruction.accounts[0]),
                uiAmount = reader.readRemainingBytes().decodeToString(),
            )
    }
}
