package io.norvero.blockchain.solana.core.program.addresslookuptable.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.AddressLookupTableProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * Deactivate an address lookup table.
 *
 * @property tableAddress A writable address of the account holding the address lookup table
 * @property authority A signing, read-only address of an account authorised to call extend,
 * deactivate or close the lookup table
 */
data class DeactivateLookupTableInstruction(
    val tableAddress: AccountWritable,
    val authority: SignerReadOnly,
) : AddressLookupTableInstruction() {
    override val method = AddressLookupTableProgram.Methods.DEACTIVATE_LOOKUP_TABLE

    /**
     * Table first, authority second; parse depends on this order.
     */
    override val accounts: List<InstructionAccountReference> =
        listOf(
            tableAddress,
            authority,
        )

    /**
     * No arguments follow the method encoding, so the data holds only what buildMethod itself
     * writes.
     */
    override val data: ByteArray = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        /**
         * The reader is not consulted; the two accounts, taken by position, are all that is needed
         * to rebuild the instruction.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction {
            val tableAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[1])
            return DeactivateLookupTableInstruction(tableAddress, authority)
        }
    }
}
