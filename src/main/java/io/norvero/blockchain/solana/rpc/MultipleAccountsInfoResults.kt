package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Splits the addresses into parallel workers, each handling several sequential requests.
 */
internal suspend fun CoroutineScope.multipleAccountsInfoResults(
    addresses: List<Address>,
    concurrency: Int,
    staticParams: List<Any?>,
    rpc: RPC
): List<List<Pair<Address, AccountInfo>>> {
    // First, chunk in pieces of 100 at most
    val chunks = addresses.chunked(100)

    // Give each worker an even share, rounded up so that there are at most `concurrency` workers,
    // and ensure 1 is the minimum if the concurrency is too high
    val workChunkSize = max(1, (chunks.size + concurrency - 1) / concurrency)

    // With 1000 addresses and concurrency 4: 10 chunks, size 3, so 4 workers.
    val workChunks = chunks.chunked(workChunkSize)

    // Empty input yields no chunks and an empty result list.
    return workChunks.map { workChunk ->
        async {
            rpc.fetchMultipleAccountsInfoChunk(workChunk, staticParams)
        }
    }.awaitAll()
}
