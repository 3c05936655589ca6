/*
 * Models the system program instruction that assigns an account to an owner program through a base
 * key and a seed, and converts it to and from its encoded form. The data bytes are built from the
 * constructor values, and parse rebuilds an instance by reading those fields in the same order.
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

/**
 * Assigns account to program with seed
 */
public data class AssignWithSeedInstruction(
    val account: AccountWritable, //[WRITE]  Assigned account Public Key.
    val base: SignerReadOnly, // [SIGNER] Public Key used to create the Assigned account.
    val seed: String,
    val targetProgram: Address, // Owner program account
) : SystemProgramInstruction() {
    override val method: SystemProgram.Methods = SystemProgram.Methods.ASSIGN_WITH_SEED

    /**
     * The order must match parse, which reads index 0 as the assigned account and index 1 as the
     * base.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        account,
        base
    )

    override val data: ByteArray = buildMethod {
        // The base address goes into the data even though the base is also in the account list.
        writeValue(base.address)
        // The length prefix tells the reader where the seed ends and the target program address
        // begins.
        writeValue(seed, LengthPrefixStringCodec)
        writeValue(targetProgram)
    }

    public companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AssignWithSeedInstruction {
            // An instruction with fewer than two accounts fails here or on the next line with an
            // index exception.
            val account = AccountWritable(instruction.accounts[0])
            val base = SignerReadOnly(instruction.accounts[1])
            // The encoded base address is skipped; the base comes from the account list
            reader.readValue(Address)
            val seed = reader.readValue(LengthPrefixStringCodec)
            val targetProgram = reader.readValue(Address)
            return AssignWithSeedInstruction(
                account = account,
                base = base,
                seed = seed,
                targetProgram = targetProgram
            )
        }
    }
}
