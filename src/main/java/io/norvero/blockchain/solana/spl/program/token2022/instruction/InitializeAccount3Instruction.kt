/*
 * Models a Token-2022 initialize-account-3 call in both directions: the constructor builds the
 * account list and data bytes for sending, and the companion parser rebuilds the same object from
 * a decoded instruction. The authority travels in the data instead of as an account, so only two
 * accounts are listed.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeAccount3Instruction(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val authority: Address,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.INITIALIZE_ACCOUNT3

    /**
     * The parser below depends on this order, reading index 0 as the writable account and index 1
     * as the mint.
     */
    override val accounts: List<InstructionAccountReference> = listOf(account, mint)

    /**
     * The authority address is the only argument written, and parse reads it back with
     * readValue(Address).
     */
    override val data = buildMethod {
        writeValue(authority)
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) = InitializeAccount3Instruction(
            AccountWritable(instruction.accounts[0]),
            AccountReadOnly(instruction.accounts[1]),
            reader.readValue(Address),
        )
    }
}
