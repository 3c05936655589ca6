/*
 * Models the system program instruction that hands a nonce account's authority to a new key, and
 * encodes and decodes it. The nonce account and the current authority travel in the account list,
 * and only the new authority goes in the data. Parse reads these back by the same positions.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/**
 * Authorize a nonce account
 */
public data class AuthorizeNonceAccountInstruction(
    val nonceAddress: AccountWritable, //[WRITE] Nonce account.
    val authority: SignerReadOnly, // [SIGNER] Public Key of the nonce account authority.
    val newAuthority: Address, // Public Key of the new nonce authority.
) : SystemProgramInstruction() {
    override val method: SystemProgram.Methods = SystemProgram.Methods.AUTHORIZE_NONCE_ACCOUNT

    /**
     * The order must match parse, which takes index 0 as the nonce account and index 1 as the
     * authority.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        nonceAddress,
        authority
    )

    /**
     * The new authority has no account entry, so the data is the only place that carries it.
     */
    override val data: ByteArray = buildMethod {
        writeValue(newAuthority)
    }

    public companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): AuthorizeNonceAccountInstruction {
            // An instruction with fewer than two accounts fails here or on the next line with an
            // index exception.
            val nonceAddress = AccountWritable(instruction.accounts[0])
            val authority = SignerReadOnly(instruction.accounts[1])
            val newAuthority = reader.readValue(Address)
            return AuthorizeNonceAccountInstruction(
                nonceAddress = nonceAddress,
                authority = authority,
                newAuthority = newAuthority
            )
        }

    }
}
