/*
 * Gives every token program instruction the shared program ID, a data encoder that puts the method
 * id byte in front of each payload, and two helpers for the authority part of an account list.
 * Subclasses call buildMethod for their data and addMultisig for their accounts. Their parsers
 * call parseMultisig on the accounts left after the fixed ones, so the two helpers must agree on
 * one layout: authority first, then any signers.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

abstract class TokenProgramInstruction: ProgramInstruction, MethodWriter {
    override val programID = TokenProgram.programID
    abstract override val method: TokenProgram.Methods
    override fun buildMethod(builder: BinaryWriter.() -> Unit): ByteArray {
        return BinaryWriter.buildData {
            // The method id is always the first byte, ahead of whatever the builder writes; for a
            // transfer that is the id followed by eight amount bytes.
            writeByte(method.id)
            builder()
        }
    }
    companion object {
        fun parseMultisig(accounts: List<InstructionAccountReference>): Pair<Address, List<SignerReadOnly>> {
            // Index 0 is taken as the authority, so an empty list throws; a list of one gives an
            // empty multisig, the same shape addMultisig writes for a single signer.
            val authority = accounts[0].address
            val multisig = accounts.drop(1).map { SignerReadOnly(it) }
            return Pair(authority, multisig)
        }
    }

    // A single authority signs itself; a multisig authority is read-only and followed by its signers.
    fun addMultisig(accounts: List<InstructionAccountReference>, authority: Address, multisig: List<SignerReadOnly>): List<InstructionAccountReference> {
        val result = accounts.toMutableList()
        if (multisig.isEmpty()) {
            result.add(SignerReadOnly(authority))
        }
        else {
            result.add(AccountReadOnly(authority))
            result.addAll(multisig)
        }
        return result
    }







}
