/*
 * Represents the System Program allocate-with-seed call, where the allocated account is writable
 * and a separate base account signs. Serialization writes four arguments after the method, and the
 * companion parser reads them in the same sequence, so the two blocks must change together. The
 * base address appears both in the account list and in the data.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.LengthPrefixStringCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

data class AllocateWithSeedInstruction(
    val account: AccountWritable,
    val base: SignerReadOnly,
    val seed: String,
    val space: Long,
    val targetProgram: Address
) : SystemProgramInstruction() {

    override val method = SystemProgram.Methods.ALLOCATE_WITH_SEED

    override val accounts: List<InstructionAccountReference> = listOf(account, base)

    /**
     * Field order here defines the wire layout: base address, length-prefixed seed, 64-bit space,
     * then the target program address.
     */
    override val data = buildMethod {
        writeValue(base.address)
        writeValue(seed, LengthPrefixStringCodec)
        writeInt64(space)
        writeValue(targetProgram)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AllocateWithSeedInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val base = SignerReadOnly(instruction.accounts[1])
            // Base address is encoded in the data but taken from the account list
            reader.readValue(Address)
            val seed = reader.readValue(LengthPrefixStringCodec)
            val space = reader.readInt64()
            // Read last because it was written last; reordering either side misaligns the fields
            // after the change.
            val targetProgram = reader.readValue(Address)

            return AllocateWithSeedInstruction(account, base, seed, space, targetProgram)
        }
    }
}
