package io.norvero.blockchain.solana.core.program.addresslookuptable.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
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
 * Create an address lookup table.
 *
 * @property tableAddress A writable address of the account holding the address lookup table
 * @property authority A signing, read-only address of an account authorised to call extend,
 * deactivate or close the lookup table
 * @property payer A signing writable address of an account paying for rent costs of the
 * address lookup table account
 * @property slot The slot to base the address lookup table generation from
 * @property bumpSeed The bump seed used for the PDA forming the address lookup table address
 */
data class CreateLookupTableInstruction internal constructor(
    val tableAddress: AccountWritable,
    val authority: SignerReadOnly,
    val payer: SignerWritable,
    val slot: ULong,
    val bumpSeed: Byte,
) : AddressLookupTableInstruction() {
    override val method = AddressLookupTableProgram.Methods.CREATE_LOOKUP_TABLE

    /**
     * Order is positional: parse reads the table, authority and payer back from indices 0, 1 and
     * 2. The system program comes last and is not read back.
     */
    override val accounts: List<InstructionAccountReference> =
        listOf(
            tableAddress,
            authority,
            payer,
            AccountReadOnly(SystemProgram.programID),
        )

    /**
     * Slot is written as eight bytes, then the one-byte bump seed; parse must read them in this
     * same order.
     */
    override val data: ByteArray = buildMethod {
        writeUInt64(slot)
        writeByte(bumpSeed)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): CreateLookupTableInstruction {
            val slot = reader.readUInt64()
            val bumpSeed = reader.readByte()
            // Roles come from position alone, matching the order built in accounts above.
            val tableAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[1])
            val payer = SignerWritable(instruction.accounts[2])
            return CreateLookupTableInstruction(tableAddress, authority, payer, slot, bumpSeed)
        }
    }
}
