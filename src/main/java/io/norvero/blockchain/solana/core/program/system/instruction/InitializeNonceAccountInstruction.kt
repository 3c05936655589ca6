/*
 * Models the system program call that initializes a durable transaction nonce account under a
 * given authority. The account list pairs the nonce account with the recent-blockhashes and rent
 * sysvars. The data carries only the method ID and the authority. The companion parser rebuilds an
 * instance from the raw instruction's first account and its data.
 */
package io.norvero.blockchain.solana.core.program.system.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SYSVAR_RECENT_BLOCKHASHES_PUBKEY
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction

/** Initialize a durable transaction nonce. */
data class InitializeNonceAccountInstruction(
    val nonceAddress: AccountWritable,
    val authority: Address,
) : SystemProgramInstruction() {

    override val method: SystemProgram.Methods = SystemProgram.Methods.INITIALIZE_NONCE_ACCOUNT

    /**
     * The nonce account must come first, followed by the two read-only sysvars in this order.
     * Parse relies on that order when it reads index 0 as the nonce account.
     */
    override val accounts: List<InstructionAccountReference> = listOf(
        nonceAddress,
        AccountReadOnly(SYSVAR_RECENT_BLOCKHASHES_PUBKEY),
        AccountReadOnly(SYSVAR_RENT_PUBKEY)
    )


    /**
     * The authority is written into the data, not the account list, so it does not need to sign
     * here.
     */
    override val data: ByteArray = buildMethod {
        writeValue(authority)
    }

    companion object Companion: ProgramMethodInvocationParser {

        /**
         * The sysvar entries are not read back; the constructor recreates them from the constants.
         */
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): InitializeNonceAccountInstruction =
            InitializeNonceAccountInstruction(nonceAddress = AccountWritable(instruction.accounts[0]), authority = reader.readValue(Address))

    }
}
