/*
 * Turns one program's raw instruction into a parsed ProgramInstruction; TransactionParser picks
 * one by program ID.
 */
package io.norvero.blockchain.solana.core.programparser

import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

interface ProgramInvocationParser {
    fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction
}
