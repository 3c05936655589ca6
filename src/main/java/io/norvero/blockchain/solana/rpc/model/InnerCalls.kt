/*
 * Groups a list of ProgramInstruction values under one Int calling-instruction index.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.transaction.ProgramInstruction

data class InnerCalls(
    val callingInstructionIndex: Int,
    val instructions: List<ProgramInstruction>
)
