/*
 * Models the system program call that creates an account at an address derived from a base address
 * and a seed. Building an instance computes its account list and encoded data from the fields. The
 * companion parser does the reverse: it rebuilds an instance from a raw instruction's first two
 * accounts and its data bytes.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.LengthPrefixStringCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 *  Create an account at an address derived from a seed in the base address.
 */
data class CreateAccountWithSeedInstruction internal constructor(
    val payer: SignerWritable,
    val newAccount: AccountWritable,
    val base: Address,
    val seed: String,
    val lamports: ULong,
    val space: ULong,
    val programAddress: Address,
) : SystemProgramInstruction() {

    override val method: SystemProgram.Methods = SystemProgram.Methods.CREATE_ACCOUNT_WITH_SEED

    /**
     * The base address is added as a read-only signer only when it differs from the payer's
     * address, since the payer already signs. Same address gives [payer, newAccount]; a different
     * one gives [payer, newAccount, base].
     */
    override val accounts: List<InstructionAccountReference> = listOf(payer, newAccount) + if (base != payer.address) listOf(SignerReadOnly(base)) else listOf()

    /**
     * The field order here is the wire layout after the method ID, and parse must read the fields
     * in this exact order. The seed carries a length prefix so the reader knows where it ends.
     */
    override val data: ByteArray = buildMethod {
        writeValue(base)
        writeValue(seed, LengthPrefixStringCodec)
        writeUInt64(lamports)
        writeUInt64(space)
        writeValue(programAddress)
    }

    companion object Companion : ProgramMethodInvocationParser {
        /**
         * Only the first two accounts are taken from the instruction. The base comes from the
         * data, and the constructor rebuilds the optional third account from it.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ProgramInstruction =
            CreateAccountWithSeedInstruction(
                SignerWritable(instruction.accounts[0]),
                AccountWritable(instruction.accounts[1]),
                reader.readValue(Address),
                reader.readValue(LengthPrefixStringCodec),
                reader.readUInt64(),
                reader.readUInt64(),
                reader.readValue(Address),
            )
    }
}
