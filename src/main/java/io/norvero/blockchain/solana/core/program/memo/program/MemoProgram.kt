package io.norvero.blockchain.solana.core.program.memo.program

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.program.memo.instruction.MemoInstruction
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * In the Memo program a signer identifies the line of text as originating from the signing key
 * (optionally repeating in multiple calls to the Memo program, with each signer adding an extra line). These signed messages are only logged and will always be valid in the context of a transaction,
 * otherwise it will be rejected.
 */
class MemoProgram(
    private val builder: InstructionBundleBuilder
) {
    /**
     * Add a memo to the transaction, optionally containing a list of accounts that must be present
     * in the transaction signer list
     */
    fun addMemo(message: String, signers: List<Address> = emptyList()) {
        // An empty list gives an instruction with no accounts at all.
        val signerList = signers.map { SignerReadOnly(it) }
        builder.addInstruction(MemoInstruction(message, signerList))
    }

    /**
     * Has no ids because the memo program has a single method, and parsing never reads a
     * discriminator.
     */
    enum class Methods {
        MEMO,
    }

    companion object : ProgramID, ProgramInvocationParser {
        override val programID: Address = Address("MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr")

        /**
         * Every instruction with this program ID is read as a memo, since there is no method byte
         * to dispatch on.
         */
        override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction {
            val reader = BinaryReader(instruction.data)
            return MemoInstruction.parse(instruction, reader)
        }
    }
}

/**
 * Each access makes a new MemoProgram that adds into this same builder.
 */
val InstructionBundleBuilder.memo
    get() = MemoProgram(this)

/**
 * Registers the companion object, which matches the memo program ID and parses the whole payload
 * as text.
 */
fun TransactionParserBuilder.addMemoParser() {
    addParser(MemoProgram.Companion)
}
