/*
 * Signals a failed transaction verification, carrying only a message.
 */
package io.norvero.blockchain.solana.core.transaction

class TransactionVerificationException(message: String): Exception(message)
