/*
 * Represents the Token-2022 instruction that turns a UI amount string into an amount for one mint.
 * An instance builds a one-account list and its data from the mint and the text. The companion
 * parser rebuilds it from a raw instruction by taking the first account and decoding every
 * remaining data byte as the text.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class UIAmountToAmountInstruction(
    val mint: AccountReadOnly,
    val uiAmount: String,
) : Token2022ProgramInstruction() {

    override val method: Token2022Program.Methods = Token2022Program.Methods.UI_AMOUNT_TO_AMOUNT

    override val accounts: List<InstructionAccountReference> = listOf(
        mint
    )

    override val data: ByteArray = buildMethod {
        // The text is written as its raw UTF-8 bytes with no length prefix, so parse reads the rest
        // of the data.
        writeBytes(uiAmount.toByteArray())
    }

    companion object : ProgramMethodInvocationParser {

        /**
         * Any accounts after the first are ignored, and an instruction with no accounts makes
         * accounts[0] throw.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): UIAmountToAmountInstruction =
            UIAmountToAmountInstruction(
                mint = AccountReadOnly(instruction.accounts[0]),
                uiAmount = reader.readRemainingBytes().decodeToString()
            )
    }
}
