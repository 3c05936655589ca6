package io.norvero.blockchain.solana.core.program.addresslookuptable.instruction

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.AddressLookupTableProgram
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * Extend the list of addresses in an address lookup table, with additional entries.
 *
 * @property tableAddress A writable address of the account holding the address lookup table
 * @property authority A signing, read-only address of an account authorised to call extend,
 * deactivate or close the lookup table
 * @property payer An optional signing, writable address of an account paying for the increased rent
 * costs associated with the additional address entries.
 * @property accountsToAdd Addresses to add to the lookup table
 */
data class ExtendLookupTableInstruction(
    val tableAddress: AccountWritable,
    val authority: SignerReadOnly,
    val payer: SignerWritable?,
    val accountsToAdd: List<Address>,
) : AddressLookupTableInstruction() {

    override val method = AddressLookupTableProgram.Methods.EXTEND_LOOKUP_TABLE

    /**
     * Payer and system program are added together or not at all, so having more than two accounts
     * is what tells parse that a payer is present.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        tableAddress,
        authority,
    ) + (if (payer != null) listOf(payer, AccountReadOnly(SystemProgram.programID)) else listOf())

    override val data: ByteArray = buildMethod {
        // Count is written as a signed 64-bit value ahead of the addresses; for three addresses
        // the data holds 3, then the three encoded addresses.
        writeInt64(accountsToAdd.size.toLong())
        accountsToAdd.forEach { writeValue(it) }
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ExtendLookupTableInstruction {
            val tableAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[1])
            // Any third account is taken as the payer; the system program after it is not read
            // back.
            val payer = if (instruction.accounts.size > 2) {
                SignerWritable(instruction.accounts[2])
            } else {
                null
            }

            val length = reader.readInt64()

            // Length is a Long, so this maps over a LongRange; a negative count yields an empty
            // list.
            val addresses: List<Address> = (0 until length).map {
                reader.readValue(Address.Companion)
            }

            return ExtendLookupTableInstruction(
                tableAddress,
                authority,
                payer,
                addresses,
            )
        }
    }
}
