/*
 * Models initialize-mint-2, which sets a mint's decimals and authorities while passing only the
 * mint as an account. The constructor encodes decimals, mint authority and optional freeze
 * authority into the data in that order. The companion parser reads them back in the same order,
 * so the two must change together.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeMint2Instruction(
    val mint: AccountWritable,
    val mintAuthority: Address,
    val freezeAuthority: Address?,
    val decimals: Int,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.INITIALIZE_MINT2

    override val accounts: List<InstructionAccountReference> = listOf(mint)

    override val data = buildMethod {
        // Decimals are cut to one byte, so for example 300 would be written as 44.
        writeByte(decimals.toByte())
        writeValue(mintAuthority)
        // The freeze authority may be null, and OptionalFieldCodec wraps the Address codec so that
        // an absent value can be written and read back as null.
        writeValue(freezeAuthority, OptionalFieldCodec(Address))
    }

    companion object : ProgramMethodInvocationParser {

        /**
         * Named arguments are evaluated in the order written, so the reads follow the wire order
         * with decimals first even though the constructor lists decimals last.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader) = InitializeMint2Instruction(
            AccountWritable(instruction.accounts[0]),
            decimals = reader.readByte().toInt(),
            mintAuthority = reader.readValue(Address),
            freezeAuthority = reader.readValue(OptionalFieldCodec(Address)),
        )
    }
}
