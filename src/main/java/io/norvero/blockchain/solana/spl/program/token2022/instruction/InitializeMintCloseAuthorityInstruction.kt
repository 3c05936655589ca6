/*
 * Models the Token-2022 instruction that sets an optional close authority on a mint, converting
 * between this data class and its raw form. The companion parser takes the mint from the first
 * account of an UnknownProgramInstruction and reads the close authority through
 * OptionalFieldCodec. data writes that same field back with the same codec, so parse and data stay
 * symmetric.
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

data class InitializeMintCloseAuthorityInstruction(
    val mint: AccountWritable,
    val closeAuthority: Address?
) : Token2022ProgramInstruction() {

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): InitializeMintCloseAuthorityInstruction {
            return InitializeMintCloseAuthorityInstruction(
                mint = AccountWritable(instruction.accounts[0]),
                closeAuthority = reader.readValue(OptionalFieldCodec(Address))
            )
        }
    }

    override val method = Token2022Program.Methods.INITIALIZE_MINT_CLOSE_AUTHORITY
    override val data = buildMethod {
        writeValue(closeAuthority, OptionalFieldCodec(Address))
    }
    /**
     * Only the mint is listed, matching parse, which reads just accounts[0] and ignores any
     * further accounts.
     */
    override val accounts = listOf<InstructionAccountReference>(mint)
}
