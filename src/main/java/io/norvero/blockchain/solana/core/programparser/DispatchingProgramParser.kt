/*
 * Reads a method ID from the front of an instruction's data, then hands the same reader to the
 * parser of the enum constant with that ID. The ID-to-constant map is built once, in the
 * constructor. An ID that matches no constant returns the original instruction unchanged.
 */
package io.norvero.blockchain.solana.core.programparser

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

class DispatchingProgramParser<KEY, METHODS>(
    private val methodIDCodec: BinaryCodec<KEY>, methods: List<METHODS>
) : ProgramInvocationParser where METHODS : Enum<METHODS>, METHODS : ProgramMethods<KEY> {
    /**
     * associateBy keeps the last constant when two share an ID.
     */
    private val methodsByID: Map<KEY, METHODS>

    init {
        methodsByID = methods.associateBy { it.id }
    }

    override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction {
        val reader = BinaryReader(instruction.data)
        // The reader now sits past the ID bytes, so the method parser sees only what follows.
        val methodID = reader.readValue(methodIDCodec)
        val method = methodsByID[methodID] ?: return instruction
        return method.parser.parse(instruction, reader)
    }
}

/**
 * reified lets enumValues list every constant of METHODS.
 */
inline fun <KEY, reified METHODS> createParser(methodIDCodec: BinaryCodec<KEY>): DispatchingProgramParser<KEY, METHODS> where METHODS : Enum<METHODS>, METHODS : ProgramMethods<KEY> {
    return DispatchingProgramParser(methodIDCodec, enumValues<METHODS>().toList())
}
