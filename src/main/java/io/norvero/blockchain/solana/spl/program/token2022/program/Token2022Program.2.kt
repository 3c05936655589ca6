package io.norvero.blockchain.solana.spl.program.token2022.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Each access builds a new Token2022Program bound to this builder.
 */
val InstructionBundleBuilder.token2022: Token2022Program
    get() = Token2022Program(this)

/**
 * Registers the Token2022Program companion as a parser.
 */
fun TransactionParserBuilder.addToken2022Parser() = addParser(
    io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
)
