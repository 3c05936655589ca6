/*
 * Models the Token-2022 multisig initialization instruction in both directions: the constructor
 * yields the account list and data bytes, and the companion parse rebuilds the object from them.
 * parse depends on the account order that accounts produces.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class InitializeMultisigInstruction(
    val account: AccountWritable,
    val signers: List<AccountReadOnly>,
    val m: Int,
) : Token2022ProgramInstruction() {

    override val method = Token2022Program.Methods.INITIALIZE_MUTLISIG
    /**
     * The order is fixed: multisig account, rent sysvar, then every signer, so parse takes index 0
     * as the account and index 2 onward as signers.
     */
    override val accounts: List<InstructionAccountReference> =
        listOf(
            account,
            AccountReadOnly(SYSVAR_RENT_PUBKEY),
        ) + signers

    override val data =
        buildMethod {
            // m is the only argument and is stored in a single byte.
            writeByte(m.toByte())
        }

    companion object : ProgramMethodInvocationParser {
        /**
         * For example, accounts [A, rent, S1, S2] give account A and signers [S1, S2].
         */
        override fun parse(
            instruction: UnknownProgramInstruction,
            reader: BinaryReader,
        ) = InitializeMultisigInstruction(
            account = AccountWritable(instruction.accounts[0]),
            // the rent sysvar at index 1 is skipped
            signers = instruction.accounts.drop(2).map { AccountReadOnly(it) },
            m = reader.readByte().toInt(),
        )
    }
}
