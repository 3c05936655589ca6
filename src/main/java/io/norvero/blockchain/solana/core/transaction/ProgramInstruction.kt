/*
 * Describes one program call: target address, method, accounts touched and encoded payload.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

interface ProgramInstruction {

    val programID: Address

    val method: Enum<*>

    val accounts: List<InstructionAccountReference>

    val data: ByteArray
}
