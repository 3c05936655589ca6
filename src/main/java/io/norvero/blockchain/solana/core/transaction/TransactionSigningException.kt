/*
 * Signals a failed transaction signing, carrying only a message.
 */
package io.norvero.blockchain.solana.core.transaction

class TransactionSigningException(message: String): Exception(message)
