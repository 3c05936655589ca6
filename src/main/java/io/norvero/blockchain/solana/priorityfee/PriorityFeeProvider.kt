/*
 * Defines a single suspending operation that implementations run against a given Transaction.
 */
package io.norvero.blockchain.solana.priorityfee

import io.norvero.blockchain.solana.core.transaction.Transaction

interface PriorityFeeProvider {
    suspend fun getPriorityFee(tx: Transaction)
}
