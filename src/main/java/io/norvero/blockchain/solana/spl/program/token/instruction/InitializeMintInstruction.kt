/*
 * Models the token program's mint initialization both ways. The constructor turns typed fields
 * into the account list and encoded data, and the companion parser rebuilds the typed object from
 * a raw instruction and a data reader. Both sides work by position, so the write order in data and
 * the read order in parse must stay the same.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeMintInstruction(
    val mint: AccountWritable,
    val mintAuthority: Address,
    val freezeAuthority: Address? = null,
    val decimals: Int
) : TokenProgramInstruction() {
    override val method: TokenProgram.Methods = TokenProgram.Methods.INITIALIZE_MINT
    /**
     * The rent sysvar is always added as the read-only second account; it is not a constructor
     * field, so callers never supply it.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        mint,
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )
    override val data: ByteArray = buildMethod {
        writeByte(decimals.toByte())
        writeValue(mintAuthority)
        // The optional codec covers the null case, so a mint with or without a freeze authority
        // goes through this same call.
        writeValue(freezeAuthority, OptionalFieldCodec(Address))
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): ProgramInstruction {
            // Only the first account is read; the second slot is ignored because the constructor
            // adds the rent constant again.
            val mint = AccountWritable(instruction.accounts[0])
            val decimals = reader.readByte()
            val mintAuthority = reader.readValue(Address)
            val freezeAuthority = reader.readValue<Address?>(OptionalFieldCodec(Address))
            return InitializeMintInstruction(mint, mintAuthority, freezeAuthority, decimals.toInt())
        }
    }
}
