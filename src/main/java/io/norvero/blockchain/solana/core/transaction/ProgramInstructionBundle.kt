/*
 * Holds the full account table, the instructions and the address-table accounts of a transaction,
 * and derives the signer keys from the account table. prettyPrint renders each account with two
 * flag characters from prettyFlags and then each instruction's program, accounts and hex data.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.util.hexEncode

data class ProgramInstructionBundle(
    val accounts: List<InstructionAccountReference>,
    val instructions: List<ProgramInstruction>,
    val externalAccountReferences: List<AddressTableAccount>,
) {
    /**
     * Recomputed on each read; keeps the order of accounts, so signers come out in table order.
     */
    val signingPublicKeys: List<Address>
        get() = accounts.filter { it.isSigner }.map { it.address }

    fun prettyPrint(): String = buildString {
        accounts.forEachIndexed { idx, account ->
            append("account ${idx}: ${prettyFlags(account)} ${account.address}\n")
        }
        instructions.forEachIndexed { idx, instruction ->
            append("instruction $idx\n")
            append(" program ${instruction.programID}\n")
            // This idx shadows the outer one and restarts at zero for each instruction.
            instruction.accounts.forEachIndexed { idx, instructionAccount ->
                append(" account $idx: ${instructionAccount.address}\n")
            }
            append(" data: ${instruction.data.hexEncode()}\n")
        }
    }

    /**
     * Gives signer and writable as two characters: a writable signer prints "sw" and a read-only
     * non-signer prints "-r".
     */
    private fun prettyFlags(accountReference: InstructionAccountReference): String = buildString {
        if (accountReference.isSigner) {
            append("s")
        } else {
            append("-")
        }
        if (accountReference.isWritable) {
            append("w")
        } else {
            append("r")
        }
    }
}
