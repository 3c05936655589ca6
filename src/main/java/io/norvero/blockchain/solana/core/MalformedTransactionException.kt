/*
 * Exception that keeps the rejected transaction and puts its ID in the message.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.transaction.Transaction

class MalformedTransactionException(val transaction: Transaction) :
    Exception("Transaction ${transaction.transactionID} is invalid")
