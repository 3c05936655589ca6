/*
 * Wraps a program ID, account list and raw data as a ProgramInstruction whose method is always the
 * lone UNKNOWN_METHOD value.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

class UnknownProgramInstruction(
    override val programID: Address,
    override val accounts: List<InstructionAccountReference>,
    override val data: ByteArray,
) : ProgramInstruction {
    override val method: UnknownMethods = UnknownMethods.UNKNOWN_METHOD

    enum class UnknownMethods {
        UNKNOWN_METHOD
    }
}
