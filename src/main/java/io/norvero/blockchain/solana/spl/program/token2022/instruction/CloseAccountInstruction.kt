/*
 * Models a Token-2022 close-account instruction, encoding it through its properties and decoding
 * it through the companion parser. Encoding and parsing must agree on the account order: the
 * closed account, then destination, then authority and signers. Unlike the burn instructions, the
 * constructor is public, so callers can build it directly.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class CloseAccountInstruction(
    val account: AccountWritable,
    val destination: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
): Token2022ProgramInstruction() {
    override val method = Token2022Program.Methods.CLOSE_ACCOUNT
    override val accounts = addMultisig(listOf(account, destination), authority, multisig)
    // The instruction carries no payload beyond its method tag
    override val data = buildMethod {  }

    companion object: ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): CloseAccountInstruction {
            // Indexing throws if the raw instruction lists fewer than two accounts.
            val account = AccountWritable(instruction.accounts[0])
            val dest = AccountWritable(instruction.accounts[1])
            // Everything after account and destination is split into the authority and its
            // multisig signers, mirroring addMultisig in accounts.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(2))
            // The reader is never consulted, since no payload fields follow the method.
            return CloseAccountInstruction(account, dest, authority, multisig)
        }
    }
}
