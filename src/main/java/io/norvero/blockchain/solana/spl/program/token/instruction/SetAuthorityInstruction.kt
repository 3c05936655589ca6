/*
 * Models one token-program instruction that changes an authority on a token account or mint and
 * carries the encoding in both directions. The constructor derives the account list and the
 * instruction data from its fields. The companion parser rebuilds an instance from a raw
 * instruction and a reader. The account order and the field order in the data must match between
 * building and parsing, or a built instruction will not parse back.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class SetAuthorityInstruction(
    val account: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val authorityType: AuthorityType,
    val newAuthority: Address?,
) : TokenProgramInstruction() {

    override val method: TokenProgram.Methods = TokenProgram.Methods.SET_AUTHORITY

    /**
     * The target account comes first and addMultisig appends the authority and the multisig
     * signers after it; parse reads the account at index 0 and hands the remainder to
     * parseMultisig, so this order has to stay in step with it.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        listOf(account),
        authority,
        multisig,
    )

    /**
     * Writes the authority-type byte, then the optional new authority through OptionalFieldCodec,
     * which also covers a null newAuthority; parse reads them back in this same order.
     */
    override val data: ByteArray = buildMethod {
        writeValue(authorityType, AuthorityType)
        writeValue(newAuthority, OptionalFieldCodec(Address))
    }

    /**
     * Each constant's value is its wire byte: BinaryEnumCodec over values() with ByteCodec
     * encodes, for example, ACCOUNT_OWNER as the single byte 0x02.
     */
    enum class AuthorityType(override val value: Byte) : BinaryEnum<AuthorityType, Byte>, BinaryCodec<AuthorityType> by Companion {
        MINT_TOKENS(0x00),
        FREEZE_ACCOUNT(0x01),
        ACCOUNT_OWNER(0x02),
        CLOSE_ACCOUNT(0x03),
        TRANSFER_FEE_CONFIG(0x04),
        WITHHELD_WITHDRAW(0x05),
        CLOSE_MINT(0x06),
        INTEREST_RATE(0x07),
        PERMANENT_DELEGATE(0x08),
        CONFIDENTIAL_TRANSFER_MINT(0x09),
        TRANSFER_HOOK_PROGRAM_ID(0x0a),
        CONFIDENTIAL_TRANSFER_HOOK_CONFIG(0x0b),
        METADATA_POINTER(0x0c),
        GROUP_POINTER(0x0d),
        GROUP_MEMBER_POINTER(0x0e);

        companion object : BinaryCodec<AuthorityType> by BinaryEnumCodec(
            values(),
            PrimitiveValueCodec.ByteCodec,
        )
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ): SetAuthorityInstruction {
            // The account count is not checked, so an instruction with no accounts makes this list
            // lookup throw IndexOutOfBoundsException.
            val account = AccountWritable(instruction.accounts[0])
            val (authority, multisig) = TokenProgramInstruction.parseMultisig(instruction.accounts.drop(1))
            val authorityType = reader.readValue(AuthorityType)
            val newAuthority = reader.readValue(OptionalFieldCodec(Address))
            return SetAuthorityInstruction(
                account,
                authority,
                multisig,
                authorityType,
                newAuthority,
            )
        }
    }
}
