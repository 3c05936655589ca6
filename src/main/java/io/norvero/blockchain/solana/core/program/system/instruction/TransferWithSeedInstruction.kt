/*
 * Models a system-program transfer whose source account is derived from a base signer, a seed and
 * a program ID. It builds the account list and payload for sending, and parse rebuilds the
 * instance from a decoded instruction. The payload fields are read back in the same order that
 * data writes them.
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

data class TransferWithSeedInstruction(
    val base: SignerReadOnly,
    val from: AccountWritable,
    val to: AccountWritable,
    val lamportsAmount: ULong,
    val seed: String,
    val programIDForDerive: Address
) : SystemProgramInstruction() {
    override val method = SystemProgram.Methods.TRANSFER_WITH_SEED
    /**
     * Account order here is from, base, to, which differs from the constructor's order; parse
     * takes index 0 as from and index 1 as base, so the two must change together.
     */
    override val accounts: List<InstructionAccountReference> = listOf(from, base, to)
    /**
     * After whatever buildMethod writes, the payload holds the amount as an unsigned 64-bit value,
     * the seed with a length prefix, then the raw address bytes.
     */
    override val data: ByteArray = buildMethod {
        writeUInt64(lamportsAmount)
        writeValue(seed, LengthPrefixStringCodec)
        writeBytes(programIDForDerive.toByteArray())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): TransferWithSeedInstruction {
            val amount = reader.readUInt64()
            val seed = reader.readValue(LengthPrefixStringCodec)
            val rawProgramID = reader.readValue(Address)
            return TransferWithSeedInstruction(
                SignerReadOnly(instruction.accounts[1]),
                AccountWritable(instruction.accounts[0]),
                AccountWritable(instruction.accounts[2]),
                amount,
                seed,
                rawProgramID
            )
        }
    }
}
