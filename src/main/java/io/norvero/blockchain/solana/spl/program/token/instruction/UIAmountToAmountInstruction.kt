package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.LengthPrefixStringCodec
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
     * Payload is the method selector followed by the amount as a length-prefixed string; parse
     * reads it back in the same order.
     */
    override val data = buildMethod {
        writeValue(uiAmount, LengthPrefixStringCodec)
    }

    companion object : ProgramMethodInvocationParser {
        /**
         * Expects at least one account; accounts[0] is taken as the mint, otherwise indexing
         * throws.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) =
            UIAmountToAmountInstruction(
                mint = AccountReadOnly(instruction.accounts[0]),
                uiAmount = reader.readValue(LengthPrefixStringCodec),
            )
    }
}
