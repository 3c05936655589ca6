/*
 * Decodes the Token-2022 mint initialization instruction from an UnknownProgramInstruction and
 * encodes it back. The layout is decimals, then mint authority, then an optional freeze authority,
 * and parse and data must keep that order in step.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeMintInstruction(
    val mint: AccountWritable,
    val mintAuthority: Address,
    val freezeAuthority: Address? = null,
    val decimals: Int
) : Token2022ProgramInstruction() {

    companion object: ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): ProgramInstruction {
            // Kotlin evaluates named arguments in the order written at the call site, so decimals
            // is read before mintAuthority even though the constructor declares it later;
            // reordering these lines changes the byte layout.
            return InitializeMintInstruction(
                mint = AccountWritable(instruction.accounts[0]),
                decimals = reader.readByte().toInt(),
                mintAuthority = reader.readValue(Address),
                freezeAuthority = reader.readValue(OptionalFieldCodec(Address))
            )
        }
    }

    override val method = Token2022Program.Methods.INITIALIZE_MINT
    /**
     * Only the mint comes from parsed accounts; the rent sysvar entry is always rebuilt from
     * SYSVAR_RENT_PUBKEY.
     */
    override val accounts = listOf(
        // Mint Account
        mint,

        // Rent Sysvar
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )

    override val data = buildMethod {
        // toByte keeps only the low 8 bits, so decimals of 300 would be written as 44.
        writeByte(decimals.toByte())
        writeValue(mintAuthority)
        writeValue(freezeAuthority, OptionalFieldCodec(Address))
    }
}
