/*
 * Appends address lookup table instructions to an InstructionBundleBuilder and turns raw
 * instructions for this program back into typed ones. Each builder method assigns writable or
 * signer roles to the given addresses and appends exactly one instruction. Only createLookupTable
 * computes anything itself: it derives the table address. Decoding goes through the companion,
 * which hands each instruction to a DispatchingProgramParser. That parser reads an Int32 method id
 * and picks the Methods entry whose parser handles the rest. The extension property and function
 * at the end plug this class into bundle building and parser registration.
 */
package io.norvero.blockchain.solana.core.program.addresslookuptable.program

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.program.addresslookuptable.instruction.CloseLookupTableInstruction
import io.norvero.blockchain.solana.core.program.addresslookuptable.instruction.CreateLookupTableInstruction
import io.norvero.blockchain.solana.core.program.addresslookuptable.instruction.DeactivateLookupTableInstruction
import io.norvero.blockchain.solana.core.program.addresslookuptable.instruction.ExtendLookupTableInstruction
import io.norvero.blockchain.solana.core.program.addresslookuptable.instruction.FreezeLookupTableInstruction
import io.norvero.blockchain.solana.core.programparser.DispatchingProgramParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

class AddressLookupTableProgram(
    private val builder: InstructionBundleBuilder,
) {
    /**
     * The table address is a program-derived address built from two seeds: the authority's bytes
     * and the slot written as a 64-bit unsigned value. The same authority and slot always give the
     * same address and bump nonce. The bump goes into the instruction, and the address is returned
     * so the caller can use it in later calls such as extendLookupTable.
     */
    fun createLookupTable(authority: Address, payer: Address, slot: ULong): Address {
        val seeds = listOf(authority.toByteArray(), BinaryWriter.buildData { writeUInt64(slot) })
        val derivedAddress = ProgramDerivedAddress.findProgramAddress(
            seeds = seeds,
            programID = programID
        )
        builder.addInstruction(
            CreateLookupTableInstruction(
                tableAddress = AccountWritable(derivedAddress.address),
                authority = SignerReadOnly(authority),
                payer = SignerWritable(payer),
                slot = slot,
                bumpSeed = derivedAddress.bumpNonce
            )
        )

        return derivedAddress.address
    }

    fun freezeLookupTable(tableAddress: Address, authority: Address) {
        builder.addInstruction(
            FreezeLookupTableInstruction(
                tableAddress = AccountWritable(tableAddress),
                authority = SignerReadOnly(authority)
            )
        )
    }

    /**
     * A null payer gives the instruction a null payer instead of a SignerWritable. The addresses
     * list is passed through unchanged, and an empty list is not rejected here.
     */
    fun extendLookupTable(
        tableAddress: Address,
        authority: Address,
        payer: Address? = null,
        addresses: List<Address>
    ) {
        builder.addInstruction(
            ExtendLookupTableInstruction(
                tableAddress = AccountWritable(tableAddress),
                authority = SignerReadOnly(authority),
                payer = payer?.let { SignerWritable(it) },
                accountsToAdd = addresses
            )
        )
    }

    fun deactivateLookupTable(tableAddress: Address, authority: Address) {
        builder.addInstruction(
            DeactivateLookupTableInstruction(
                tableAddress = AccountWritable(tableAddress),
                authority = SignerReadOnly(authority)
            )
        )
    }

    fun closeLookupTable(tableAddress: Address, authority: Address, recipient: Address) {
        builder.addInstruction(
            CloseLookupTableInstruction(
                tableAddress = AccountWritable(tableAddress),
                authority = SignerReadOnly(authority),
                recipient = AccountWritable(recipient)
            )
        )
    }

    /**
     * The dispatcher matches the decoded method id against these ids, so each id must be unique.
     * For example, id 1 sends parsing to FreezeLookupTableInstruction's companion.
     */
    enum class Methods(
        override val id: Int,
        override val parser: ProgramMethodInvocationParser
    ) : ProgramMethods<Int> {
        CREATE_LOOKUP_TABLE(0, CreateLookupTableInstruction),
        FREEZE_LOOKUP_TABLE(1, FreezeLookupTableInstruction),
        EXTEND_LOOKUP_TABLE(2, ExtendLookupTableInstruction),
        DEACTIVATE_LOOKUP_TABLE(3, DeactivateLookupTableInstruction),
        CLOSE_LOOKUP_TABLE(4, CloseLookupTableInstruction)
    }

    companion object : ProgramID, ProgramInvocationParser {
        /**
         * This id is both the program this parser serves and the program used to derive table
         * addresses in createLookupTable.
         */
        override val programID: Address = Address("AddressLookupTab1e1111111111111111111111111")

        /**
         * Method ids are read as 32-bit integers, and the ids in Methods must fit that width.
         */
        private val methodIDCodec = PrimitiveValueCodec.Int32Codec
        /**
         * This is built once, from every Methods entry. A new enum entry is picked up for parsing
         * without any other registration.
         */
        private val delegate = DispatchingProgramParser(
            methodIDCodec = methodIDCodec,
            methods = Methods.values().toList()
        )

        override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction {
            return delegate.parseProgramInvocation(instruction)
        }
    }
}

/**
 * Each access creates a new wrapper that holds only the receiver, so every call appends to this
 * same builder.
 */
val InstructionBundleBuilder.addressLookupTable: AddressLookupTableProgram
    get() = AddressLookupTableProgram(builder = this)

/**
 * The companion object itself is registered, since it implements ProgramInvocationParser.
 */
fun TransactionParserBuilder.addAddressLookupTableParser() {
    addParser(AddressLookupTableProgram)
}
