/*
 * Collects instruction and event parsers keyed by program ID and builds a TransactionParser from
 * them. Every use and addParser overload ends in addParser(programID, parser). buildParser creates
 * a builder, runs the callback on it, then builds.
 */
package io.norvero.blockchain.solana.core.programparser

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.eventparser.EventParser

class TransactionParserBuilder {
    private val parsers = HashMap<Address, ProgramInvocationParser>()
    private val eventParsers = HashMap<Address, EventParser>()
    fun use(programID: Address, parser: ProgramInvocationParser) {
        addParser(programID, parser)
    }

    fun <T> use(parser: T) where T : ProgramInvocationParser, T : ProgramID {
        addParser(parser.programID, parser)
    }

    fun addParser(programID: Address, parser: ProgramInvocationParser) {
        // A second instruction parser for the same program throws IllegalArgumentException.
        require(!parsers.containsKey(programID)) { "There are already parser for program $programID" }
        parsers[programID] = parser
        // A parser that also implements EventParser is registered for events under the same ID.
        if (parser is EventParser) {
            addEventParser(programID, parser)
        }
    }

    fun <T> addParser(parser: T) where T : ProgramInvocationParser, T : ProgramID {
        addParser(parser.programID, parser)
    }

    /**
     * There is no duplicate check here, so a later call replaces the earlier event parser.
     */
    fun addEventParser(programID: Address, parser: EventParser) {
        eventParsers[programID] = parser
    }

    fun build(): TransactionParser {
        return TransactionParser(parsers, eventParsers)
    }

    companion object {
        fun buildParser(handler: (TransactionParserBuilder) -> Unit): TransactionParser {
            val txParserBuilder = TransactionParserBuilder()
            handler(txParserBuilder)
            return txParserBuilder.build()
        }
    }
}
