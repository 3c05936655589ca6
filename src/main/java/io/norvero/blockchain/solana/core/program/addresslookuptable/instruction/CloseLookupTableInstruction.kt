/*
 * Models the close-lookup-table instruction both ways: building it from three typed account
 * references with no extra data, and parsing it back from an UnknownProgramInstruction by account
 * position. The account order set in accounts is the order the parser reads, so the two must stay
 * in step.
 */
package io.norvero.blockchain.solana.core.program.addresslookuptable.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.AddressLookupTableProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class CloseLookupTableInstruction(
    val tableAddress: AccountWritable,
    val authority: SignerReadOnly,
    val recipient: AccountWritable
) : AddressLookupTableInstruction() {
    override val method = AddressLookupTableProgram.Methods.CLOSE_LOOKUP_TABLE

    /**
     * The table, authority, recipient order is the instruction's layout, and parse relies on it
     * through indices 0 to 2.
     */
    override val accounts: List<InstructionAccountReference> = listOf(tableAddress, authority, recipient)

    /**
     * The builder is empty, so the data is only the 32-bit method id.
     */
    override val data: ByteArray = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): ProgramInstruction {
            // The reader is never consulted because the instruction has no arguments, and indexing
            // fails with an exception if fewer than three accounts are present.
            val tableAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[1])
            val recipient = AccountWritable(instruction.accounts[2])
            return CloseLookupTableInstruction(
                tableAddress = tableAddress,
                authority = authority,
                recipient = recipient
            )
        }
    }
}
