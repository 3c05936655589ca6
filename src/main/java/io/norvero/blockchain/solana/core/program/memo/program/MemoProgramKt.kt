@file:JvmName("MemoProgramKt")

package io.norvero.blockchain.solana.core.program.memo.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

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
