/*
 * Turns a fetched AccountInfo into a typed value and is covariant in T.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.rpc.model.AccountInfo

interface AccountDecoder<out T> {
    fun decodeAccount(account: AccountInfo): T
}
