/*
 * Fetches account info for each address group in a work chunk, making one getMultipleAccounts call
 * per group in sequence, then flattens the decoded address-to-account pairs into a single list.
 */
package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp

import java.time.Instant

internal suspend fun RPC.fetchMultipleAccountsInfoChunk(
    workChunk: List<List<Address>>,
    staticParams: List<Any?>
): List<Pair<Address, AccountInfo>> {
    return workChunk.map { chunk ->
        val params = listOf(chunk) + staticParams

        val response = fetcher.call(
            "getMultipleAccounts",
            params,
            MultipleAccountsInfoTypeReference()
        )

        // All accounts from one response share this response's slot and local time.
        val timestamp = ChainTimestamp(response.context.slot, Instant.now())

        // Zip pairs addresses with results by position, and null results are dropped before
        // decoding.
        chunk.zip(response.value).filter {
            it.second != null
        }.map {
            it.first to it.second!!.decode(it.first, timestamp)
        }
    }.flatten()
}
