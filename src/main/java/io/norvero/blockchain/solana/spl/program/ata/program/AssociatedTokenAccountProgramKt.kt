@file:JvmName("AssociatedTokenAccountProgramKt")

package io.norvero.blockchain.solana.spl.program.ata.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Each access builds a new wrapper over this builder; instructions go straight into the shared
 * builder, so nothing is lost between accesses.
 */
val InstructionBundleBuilder.associatedTokenAccount: AssociatedTokenAccountProgram get() =
    AssociatedTokenAccountProgram(this)

/**
 * Registers the companion object, which supplies both the program ID and the byte-dispatching
 * parser.
 */
fun TransactionParserBuilder.addAssociatedTokenAccountParser() {
    addParser(AssociatedTokenAccountProgram)
}
