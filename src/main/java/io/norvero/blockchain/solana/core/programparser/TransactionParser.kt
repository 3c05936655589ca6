/*
 * Rewrites a transaction by replacing each unknown instruction with its parsed form, using parsers
 * keyed by program ID. parseTransaction calls parseBundle, which calls parseInstruction for each
 * unknown instruction. An instruction stays as it was if its program has no parser or its parser
 * throws UnknownInstructionMethodException. Accounts, external references, signatures and block
 * hash carry over into new objects. Events are parsed separately through a second map.
 */
package io.norvero.blockchain.solana.core.programparser

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Event
import io.norvero.blockchain.solana.core.eventparser.EventParser
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.ProgramInstructionBundle
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.core.transaction.UnknownInstructionMethodException
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

class TransactionParser(
    private val instructionParsers: Map<Address, ProgramInvocationParser>,
    private val eventParsers: Map<Address, EventParser>,
) {

    suspend fun parseInstruction(instruction: UnknownProgramInstruction): ProgramInstruction {
        val parser = instructionParsers[instruction.programID] ?: return instruction
        return parser.parseProgramInvocation(instruction)
    }

    suspend fun parseBundle(bundle: ProgramInstructionBundle): ProgramInstructionBundle {
        val parsedInstructions = bundle.instructions.map {
            // Instructions already parsed pass through, so a second run does not parse them again.
            if (it is UnknownProgramInstruction) {
                try {
                    parseInstruction(it)
                } catch (e: UnknownInstructionMethodException) {
                    it
                }
            } else {
                it
            }
        }
        return ProgramInstructionBundle(
            bundle.accounts,
            parsedInstructions,
            bundle.externalAccountReferences
        )
    }

    suspend fun parseTransaction(transaction: Transaction): Transaction {
        val parsedBundle = parseBundle(transaction.bundle)
        return Transaction.attachSignatures(
            transaction.signatures,
            parsedBundle,
            transaction.blockHash,
        )
    }

    /**
     * Returns null when no event parser is registered for the program.
     */
    fun parseEvent(programID: Address, src: ByteArray): Event? {
        val parser = eventParsers[programID] ?: return null
        return parser.parseEvent(src)
    }

    companion object {
        /**
         * With both maps empty, every instruction stays unknown and every event is null.
         */
        val DEFAULT_PARSER = TransactionParser(emptyMap(), emptyMap())
    }
}
