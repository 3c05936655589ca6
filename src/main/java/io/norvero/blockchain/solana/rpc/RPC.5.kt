package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.BlockHashInfo
import io.norvero.blockchain.solana.rpc.model.BlockHashInfoRaw
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.DataSlice
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.math.BigDecimal
import java.time.Instant

/**
 * enableCompression is used only to choose the account data encoding in getMultipleAccountsInfo.
 */
public class RPC(private val fetcher: Fetcher, private val enableCompression: Boolean) :
    AutoCloseable {

    /**
     * Returns the latest blockhash.
     *
     * The node will query its most recently bank for the blockhash unless a more finalized
     * commitment is specified or minContextSlot is provided and a bank with that slot exists.
     *
     * @param minContextSlot The minimum slot that the request can be evaluated at
     * @return the latest blockhash and the last block height at which it is valid
     */
    public suspend fun getLatestBlockHash(minContextSlot: Long? = null): BlockHashInfo {
        val params = buildList {
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        val ctxT =
            jacksonTypeRef<APIContextResponse<BlockHashInfoRaw>>()
        val response = fetcher.call("getLatestBlockhash", params, ctxT)
        // The timestamp is local time when the response arrived, not chain time, paired with the
        // context slot.
        return BlockHashInfo(
            ChainTimestamp(response.context.slot, Instant.now()),
            response.value.blockHash,
            response.value.lastValidBlockHeight
        )
    }

    /**
     * Returns the leader schedule for the given epoch slot, or for the current
     * epoch if not specified.
     *
     * @param epochSlot The epoch slot for which to obtain the schedule (optional)
     * @param identity An address of the leader (optional)
     * @return A map of node identity address keys to an array of the slots in which they are
     *         leaders in the epoch provided, or current epoch if not specified
     */
    public suspend fun getLeaderSchedule(
        epochSlot: BigDecimal? = null,
        identity: Address? = null
    ): Map<Address, List<Long>> {
        val params = buildList {
            addNullable(epochSlot)
            addObject {
                putCommitmentParam()
                putParam("identity", identity)
            }
        }
        val mapT = jacksonTypeRef<Map<Address, List<Long>>>()
        return fetcher.call("getLeaderSchedule", params, mapT)
    }

    /**
     * Get the max slot seen from retransmit stage.
     *
     * @return the max slot seen from retransmit stage
     */
    public suspend fun getMaxRetransmitSlot(): BigDecimal {
        return fetcher.call("getMaxRetransmitSlot", null, jacksonTypeRef<BigDecimal>())
    }

    /**
     * Get the max slot seen from raw shred insertion.
     *
     * @return the max slot seen from raw shred insertion
     */
    public suspend fun getMaxShredInsertSlot(): BigDecimal {
        return fetcher.call("getMaxShredInsertSlot", null, jacksonTypeRef())
    }

    /**
     * Returns minimum balance required to make an account rent exempt.
     *
     * @param dataSize The account data length
     * @return minimum lamports required in the account
     */
    public suspend fun getMinimumBalanceForRentExemption(dataSize: Long): Long {
        val params = buildList {
            add(dataSize)
            addObject {
                putCommitmentParam()
            }
        }
        val number = fetcher.call("getMinimumBalanceForRentExemption", params, jacksonTypeRef<Number>())
        // Any fractional part is truncated by toLong.
        return number.toLong()
    }

    /**
     * Returns the account information for a list of addresses.
     *
     * @param addresses Accounts addresses to query
     * @param dataSlice Limit the returned account data using the provided offset and length fields
     * @param concurrency Number of request coroutines to use to request data
     * @return a map of addresses and their corresponding account information
     */
    public suspend fun getMultipleAccountsInfo(
        addresses: List<Address>,
        dataSlice: DataSlice? = null,
        concurrency: Int = 4) : Map<Address, AccountInfo> {
        val staticParams: List<Any> = buildList {
            addObject {
                putDataSliceParam(dataSlice)
                putCommitmentParam()
                putEncodingParam(enableCompression)
            }
        }
        // Checked before any request is sent. Zero would make the chunk-size division fail, so it
        // is rejected here with an IllegalArgumentException.
        require(concurrency > 0) { "Parameter concurrency must be positive" }
        val results = coroutineScope {
            // Split the addresses into one chunk per request coroutine
            val chunkSize = maxOf((addresses.size + concurrency - 1) / concurrency, 1)
            // Ceiling division gives at most `concurrency` chunks. For example, 10 addresses at
            // concurrency 4 give chunkSize 3, so chunks of 3, 3, 3 and 1. An empty list yields no
            // chunks, no request and an empty map.
            addresses.chunked(chunkSize).map { chunk ->
                async {
                    val params = buildList {
                        add(chunk)
                        // The address list must come first and the config object second.
                        // staticParams is built once and shared read-only by every chunk.
                        addAll(staticParams)
                    }
                    val response = fetcher.call(
                        "getMultipleAccounts",
                        params,
                        jacksonTypeRef<APIContextResponse<List<AccountInfo?>>>()
                    )
                    // Results are paired with addresses by position, so this relies on the
                    // response keeping request order. Null entries, for accounts not found, are
                    // dropped and so are absent from the returned map.
                    chunk.zip(response.value).mapNotNull { (address, info) -> info?.let { address to it } }
                }
            }.awaitAll()
        }
        // Duplicate addresses collapse to a single key, and the last chunk's entry wins.
        return results.flatten().toMap()
    }

    /**
     * RPC owns the fetcher, and closing RPC closes it.
     */
    override fun close() {
        fetcher.close()
    }
}
