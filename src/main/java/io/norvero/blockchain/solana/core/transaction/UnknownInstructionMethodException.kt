/*
 * Signals an instruction method that is not recognized, with a message.
 */
package io.norvero.blockchain.solana.core.transaction

class UnknownInstructionMethodException(message: String): Exception(message)
