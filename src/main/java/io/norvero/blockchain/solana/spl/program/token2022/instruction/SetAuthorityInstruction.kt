/*
 * Builds and parses the set-authority call, which gives one kind of authority, chosen by
 * AuthorityType, a new address or none. Accounts are laid out as in revoke: the writable account
 * first, then the authority and multisig signers. The data holds the authority type followed by an
 * optional address. parse reads these back in exactly the order buildMethod writes them.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class SetAuthorityInstruction(
    val account: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val authorityType: AuthorityType,
    val newAuthority: Address?,
) : Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.SET_AUTHORITY

    /**
     * parse depends on this layout: index 0 is the account, and the remainder goes to
     * parseMultisig.
     */
    override val accounts = addMultisig(listOf(account), authority, multisig)

    override val data = buildMethod {

        // This write order must mirror the reads in parse (type first, then new authority).
        // Swapping either side would misalign decoding.
        writeValue(authorityType, AuthorityType)
        // OptionalFieldCodec lets null be encoded, and a parsed instruction can also carry null
        // here.
        writeValue<Address?>(newAuthority, OptionalFieldCodec(Address))
    }

    /**
     * Each entry's value byte is its wire form, handled by the BinaryEnumCodec over ByteCodec. For
     * example, CLOSE_MINT travels as 6. Codes run from 0 to 14 without gaps, so a new entry needs
     * a distinct, unused byte.
     */
    enum class AuthorityType(override val value: Byte) : BinaryEnum<AuthorityType, Byte>,
        BinaryCodec<AuthorityType> by Companion {
        MINT_TOKENS(0),
        FREEZE_ACCOUNT(1),
        ACCOUNT_OWNER(2),
        CLOSE_ACCOUNT(3),
        TRANSFER_FEE_CONFIG(4),
        WITHHELD_WITHDRAW(5),
        CLOSE_MINT(6),
        INTEREST_RATE(7),
        PERMANENT_DELEGATE(8),
        CONFIDENTIAL_TRANSFER_MINT(9),
        TRANSFER_HOOK_PROGRAM_ID(10),
        CONFIDENTIAL_TRANSFER_HOOK_CONFIG(11),
        METADATA_POINTER(12),
        GROUP_POINTER(13),
        GROUP_MEMBER_POINTER(14)
        ;

        /**
         * The codec is built from entries, so added constants are picked up without further
         * changes here.
         */
        companion object : BinaryCodec<AuthorityType> by BinaryEnumCodec(
            AuthorityType.entries.toTypedArray(), PrimitiveValueCodec.ByteCodec
        )
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader
        ): SetAuthorityInstruction {
            val account = AccountWritable(instruction.accounts[0])

            // Everything after the first account is treated as the authority plus signers,
            // matching how accounts are built above.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(1))

            val authorityType = reader.readValue(AuthorityType)
            val newAuthority = reader.readValue<Address?>(OptionalFieldCodec(Address))

            return SetAuthorityInstruction(
                account, authority, multisig, authorityType, newAuthority
            )
        }
    }


}
