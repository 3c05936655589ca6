/*
 * Builds one UnknownProgramInstruction step by step: the caller sets the program and data and adds
 * account references, then build checks the required parts. buildInstruction runs a configuring
 * lambda on a fresh builder and builds at once.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address

class TransactionInstructionBuilder {
    private val accounts = ArrayList<InstructionAccountReference>()
    private var programID: Address? = null
    private var data: ByteArray? = null

    fun program(account: Address) {
        programID = account
    }

    fun data(data: ByteArray) {
        this.data = data
    }

    /**
     * Runs the lambda on a new BinaryWriter and keeps its output; a later data call replaces
     * earlier data.
     */
    fun data(builder: BinaryWriter.() -> Unit) {
        val writer = BinaryWriter()
        writer.builder()
        data = writer.get()
    }

    /**
     * Accounts keep call order, and the same address added twice gives two entries.
     */
    fun signerWritable(account: Address) {
        accounts.add(SignerWritable(account))
    }

    fun signerReadOnly(account: Address) {
        accounts.add(SignerReadOnly(account))
    }

    fun accountWritable(account: Address) {
        accounts.add(AccountWritable(account))
    }

    fun accountReadOnly(account: Address) {
        accounts.add(AccountReadOnly(account))
    }

    /**
     * Throws IllegalArgumentException if program or data was never set; an empty account list is
     * allowed.
     */
    fun build(): UnknownProgramInstruction {
        val programID = this.programID ?: throw IllegalArgumentException("'program' required")
        val data = this.data ?: throw IllegalArgumentException("'data' required")
        return UnknownProgramInstruction(
            programID = programID,
            accounts = accounts,
            data = data,
        )
    }

    companion object {
        fun buildInstruction(handler: TransactionInstructionBuilder.() -> Unit): UnknownProgramInstruction {
            val builder = TransactionInstructionBuilder()
            builder.handler()
            return builder.build()
        }
    }
}
