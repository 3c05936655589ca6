@file:JvmName("ComputeBudgetProgramKt")

package io.norvero.blockchain.solana.core.program.computebudget.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Each access builds a new ComputeBudgetProgram, but all of them write into this same builder.
 */
val InstructionBundleBuilder.computeBudget
    get() = ComputeBudgetProgram(this)

/**
 * Registers the companion object, which carries both the program ID and the dispatching parser.
 */
fun TransactionParserBuilder.addComputeBudgetParser() {
    addParser(ComputeBudgetProgram.Companion)
}
