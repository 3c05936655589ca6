package io.norvero.blockchain.solana.spl.program.token.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Lets instruction builders write builder.token to reach Token program helpers.
 */
val InstructionBundleBuilder.token get() = TokenProgram(this)

/**
 * Registers the Token program parser so its instructions are decoded rather than left unknown.
 */
fun TransactionParserBuilder.addTokenParser() {
    addParser(TokenProgram)
}
