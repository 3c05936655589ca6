package io.norvero.blockchain.solana.core.program.computebudget.program

import io.norvero.blockchain.solana.bincodec.SingleByteIntCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.program.computebudget.instruction.RequestHeapFrameInstruction
import io.norvero.blockchain.solana.core.program.computebudget.instruction.RequestUnitsInstruction
import io.norvero.blockchain.solana.core.program.computebudget.instruction.SetComputeUnitLimitInstruction
import io.norvero.blockchain.solana.core.program.computebudget.instruction.SetComputeUnitPriceInstruction
import io.norvero.blockchain.solana.core.programparser.DispatchingProgramParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * The "Compute Budget" Solana system program allows configuring the CPU resources a transaction needs
 * for successful execution
 */
class ComputeBudgetProgram(
    private val builder: InstructionBundleBuilder
) {
    /**
     * Bump the max transaction compute units a transaction can use, and how many lamports to use in compute fees.
     */
    fun requestUnits(units: Int, additionalFee: Int) {
        // Adds one instruction per call to the shared builder; calling it twice adds two
        // instructions rather than replacing the first.
        builder.addInstruction(RequestUnitsInstruction(units, additionalFee))
    }

    /**
     * Allocate an extra amount of memory in the program address space when running a transaction
     *
     * @param byteSize The desired size of the heap, in bytes.
     */
    fun requestHeapFrame(byteSize: Int) {
        builder.addInstruction(RequestHeapFrameInstruction(byteSize))
    }

    /**
     * Explicitly set a transaction's compute unit limit.
     *
     * @param units Specify the maximum allowed CUs.
     */
    fun setComputeUnitLimit(units: Int) {
        builder.addInstruction(SetComputeUnitLimitInstruction(units))
    }

    /**
     * Explicitly set the price to pay per compute unit, in micro-lamports
     */
    fun setComputeUnitPrice(microLamports: Long) {
        builder.addInstruction(SetComputeUnitPriceInstruction(microLamports))
    }

    /**
     * Each id is the discriminator matched against the instruction's first data byte, so these
     * numbers must stay stable and unique or parsing picks the wrong instruction.
     */
    enum class Methods(override val id: Int, override val parser: ProgramMethodInvocationParser) :
        ProgramMethods<Int> {
        REQUEST_UNITS(0, RequestUnitsInstruction.Companion),
        REQUEST_HEAP_FRAME(1, RequestHeapFrameInstruction.Companion),
        SET_COMPUTE_UNIT_LIMIT(2, SetComputeUnitLimitInstruction.Companion),
        SET_COMPUTE_UNIT_PRICE(3, SetComputeUnitPriceInstruction.Companion)
    }

    /**
     * Parsing reads one byte with SingleByteIntCodec and dispatches to the Methods entry with that
     * id, so every id must fit in a single byte.
     */
    companion object : ProgramID, ProgramInvocationParser by DispatchingProgramParser(
        SingleByteIntCodec, Methods.values().toList(),
    ) {
        /**
         * Instructions are routed to this parser by matching this address, so it must equal the
         * on-chain program ID exactly.
         */
        override val programID: Address = Address("ComputeBudget111111111111111111111111111111")
    }
}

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
