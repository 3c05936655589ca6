package io.norvero.blockchain.solana.core

/**
 * Implemented by program companions: the on-chain address of the program.
 */
interface ProgramID {
    val programID: Address
}
