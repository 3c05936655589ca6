/*
 * Describes a transfer of an unsigned amount between two writable accounts.
 */
package io.norvero.blockchain.solana.spl.token

import io.norvero.blockchain.solana.core.transaction.AccountWritable

interface Transfer {
    val from: AccountWritable
    val to: AccountWritable
    val amount: ULong
}
