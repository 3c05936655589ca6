package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * Create account
 */
public data class CreateAccountInstruction internal constructor(
    val ownerProgramID: Address, //Assigned program owner
    val authority: SignerWritable, // [WRITE] Account funding address
    val address: SignerWritable, // New account
    val lamports: ULong, //Number of lamports in the account
    val space: ULong, //Space required to create an account.
) : SystemProgramInstruction() {
    override val method: SystemProgram.Methods = SystemProgram.Methods.CREATE_ACCOUNT
    override val accounts: List<InstructionAccountReference> = listOf(
        authority,
        address
    )

    /**
     * Lamports and space are written as unsigned 64-bit values before the owner address; parse
     * reads them back in the same order.
     */
    override val data: ByteArray = buildMethod{
        writeUInt64(lamports)
        writeUInt64(space)
        writeValue(ownerProgramID)
    }

    /**
     * The constructor is internal, so outside code gets an instance only through parse or the
     * program's builder.
     */
    public companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): CreateAccountInstruction {
            val lamports = reader.readUInt64()
            val space = reader.readUInt64()
            val ownerProgram = reader.readValue(Address)
            // Both accounts are marked as signers here, because the funder pays and the new
            // account must sign its own creation; index 0 is the funder and index 1 is the new
            // account.
            return CreateAccountInstruction(
                ownerProgramID = ownerProgram,
                authority = SignerWritable(instruction.accounts[0]),
                address = SignerWritable(instruction.accounts[1]),
                lamports = lamports,
                space = space
            )
        }
    }
}
