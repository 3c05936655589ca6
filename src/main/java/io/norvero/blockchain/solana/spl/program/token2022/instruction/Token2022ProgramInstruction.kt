/*
 * Serves as the shared base for the Token-2022 program's instructions, fixing the program ID and
 * the leading method ID in instruction data. Subclasses build their account lists with addMultisig
 * and rebuild them from parsed accounts with parseMultisig, so the two must agree on where the
 * authority and signers sit.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

sealed class Token2022ProgramInstruction : ProgramInstruction, MethodWriter {

    override val programID = Token2022Program.programID

    abstract override val method: Token2022Program.Methods

    /**
     * Writes the method ID before anything the builder adds, so an empty builder, as in
     * ThawAccountInstruction, yields only the ID.
     */
    override fun buildMethod(builder: BinaryWriter.() -> Unit) = BinaryWriter.buildData {
        writeValue(method.id)
        builder()
    }

    fun addMultisig(
        accounts: List<InstructionAccountReference>,
        authority: Address,
        multisig: List<SignerReadOnly>,
    ): List<InstructionAccountReference> = accounts.toMutableList().also {
        // With no signers, the authority signs itself. Otherwise it is read-only and the signers
        // follow it. For example, two signers give the accounts, then the authority, then both
        // signers.
        if (multisig.isEmpty()) {
            it.add(SignerReadOnly(authority))
        } else {
            it.add(AccountReadOnly(authority))
            it.addAll(multisig)
        }
    }

    companion object {
        fun parseMultisig(accounts: List<InstructionAccountReference>): Pair<Address, List<SignerReadOnly>> {
            // Throws on an empty list. Every account after the first becomes a signer.
            val authority = accounts[0].address
            val multisig = accounts.drop(1).map { SignerReadOnly(it) }
            return authority to multisig
        }
    }
}
