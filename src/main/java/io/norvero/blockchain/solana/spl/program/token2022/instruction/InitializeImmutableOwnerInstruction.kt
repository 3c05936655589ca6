/*
 * Models immutable-owner initialization for one writable token account. Both the built form and
 * the parsed form hold that single account and an empty argument payload, so nothing else is kept
 * in step between them.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeImmutableOwnerInstruction(
    val account: AccountWritable,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.INITIALIZE_IMMUTABLE_OWNER

    override val accounts: List<InstructionAccountReference> = listOf(account)

    override val data = buildMethod { }

    companion object : ProgramMethodInvocationParser {
        /**
         * The reader is left untouched because the data has no fields, and only account index 0 is
         * used.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) = InitializeImmutableOwnerInstruction(
            AccountWritable(instruction.accounts[0]),
        )
    }
}
