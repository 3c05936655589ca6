/*
 * Models the address lookup table program's freeze call as a typed instruction with two accounts:
 * the writable table and the read-only signing authority. Its payload is whatever buildMethod
 * writes for this method, with nothing added after it. The companion parser goes the other way and
 * rebuilds the instruction from an undecoded one using only its account list.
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

data class FreezeLookupTableInstruction(
    val tableAddress: AccountWritable,
    val authority: SignerReadOnly,
) : AddressLookupTableInstruction() {
    override val method = AddressLookupTableProgram.Methods.FREEZE_LOOKUP_TABLE
    /**
     * The order here must match the indices the parser reads (0 = table, 1 = authority), or
     * encoding and parsing stop matching.
     */
    override val accounts: List<InstructionAccountReference> = listOf(tableAddress, authority)
    override val data = buildMethod {}

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): ProgramInstruction {
            // The reader is unused because freeze carries no arguments. Fewer than two accounts
            // fails with an index error, and any accounts past the second are dropped.
            return FreezeLookupTableInstruction(
                tableAddress = AccountWritable(instruction.accounts[0]),
                authority = SignerReadOnly(instruction.accounts[1]),
            )
        }
    }
}
