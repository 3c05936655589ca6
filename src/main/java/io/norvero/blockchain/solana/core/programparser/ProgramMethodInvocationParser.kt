/*
 * Parses one method's arguments from a reader already advanced past the method ID, alongside the
 * raw instruction.
 */
package io.norvero.blockchain.solana.core.programparser

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

interface ProgramMethodInvocationParser {
    fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction
}
