package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.Account
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.rpc.model.PerformanceSample
import io.norvero.blockchain.solana.rpc.model.ProgramAccountFilter
import java.time.Instant

class RPC(val host: String, options: Options? = null) : AutoCloseable {
    internal val fetcher: Fetcher
    private val enableCompression: Boolean

    /**
     * Retrieves the [Account]s at the given `addresses` and their associated [T] content; each
     * account's content is decoded from its encoded [Account.data] using [contentCodec].
     */
    suspend fun <T> getMultipleAccounts(
        addresses: List<Address>, contentCodec: BinaryCodec<T>, concurrency: Int = 4,
    ): Map<Address, Account<T>> {
        return getMultipleAccountsInfo(addresses, null, concurrency)
            .mapValues { (_, it) -> it.decode(contentCodec) }
    }

    /**
     * Unlike the BinaryCodec overload, accountCodec decodes the whole account, so each map value
     * is T itself rather than an Account wrapping it.
     */
    suspend fun <T> getMultipleAccounts(
        addresses: List<Address>, accountCodec: AccountDecoder<T>, concurrency: Int = 4,
    ): Map<Address, T> {
        return getMultipleAccountsInfo(addresses, null, concurrency)
            .mapValues { (_, it) -> accountCodec.decodeAccount(it) }
    }

    /**
     * Retrieves a list of [AccountInfo] accounts for accounts belonging to [address] according to one or more accompanying [filters].
     *
     * @param filters Filters to apply to the response.
     * @param dataSlice Optionally restrict the encoded byte array response to the provided [DataSlice].
     * @param minContextSlot Optional minimum context slot for the response.
     */
    @Suppress("unused")
    suspend fun getProgramAccountsInfo(
        address: Address,
        filters: List<ProgramAccountFilter>,
        dataSlice: DataSlice? = null,
        minContextSlot: Long? = null,
    ): List<AccountInfo> {
        val params = buildList<Any> {
            add(address)
            addObject {
                // With no filters the key is left out entirely rather than sent as an empty array.
                if (filters.isNotEmpty()) {
                    put("filters", filters)
                }
                // The context wrapper is requested because its slot is needed for the timestamp
                // and the response is parsed as APIContextResponse.
                put("withContext", true)
                putDataSliceParam(dataSlice)
                putCommitmentParam()
                putEncodingParam(enableCompression)
                putMinContextSlotParam(minContextSlot)
            }
        }
        val response = fetcher.call<APIContextResponse<List<AccountHeader>>>(
            "getProgramAccounts", params
        )

        // Every account in the response shares one timestamp that pairs the slot the node reported
        // with local time at receipt, not the time each account last changed.
        val timestamp = ChainTimestamp(response.context.slot, Instant.now())
        return response.value.map {
            it.account.decode(it.publicKey, timestamp)
        }
    }

    /**
     * Retrieves a list of [Account]s and their associated [T] content belonging to an address,
     * according to the provided [filters]; each account's content is decoded from their
     * encoded [Account.data] using the [contentCodec] provided.
     *
     * @param minContextSlot Minimum slot that the request can be evaluated at.
     */
    @Suppress("unused")
    suspend fun <T> getProgramAccounts(
        address: Address,
        filters: List<ProgramAccountFilter>,
        contentCodec: BinaryCodec<T>,
        minContextSlot: Long? = null,
    ): List<Account<T>> {
        // No data slice is requested, because contentCodec decodes from the account's full data.
        return getProgramAccountsInfo(address, filters, null, minContextSlot).map {
            it.decode(contentCodec)
        }
    }

    /**
     * Returns a list of recent performance samples.
     *
     * @param sampleSize The number of samples to return.
     */
    @Suppress("unused")
    suspend fun getRecentPerformanceSamples(sampleSize: Long? = null): List<PerformanceSample> {
        val params = buildList<Any> {
            addIfPresent(sampleSize)
        }
        return fetcher.call<List<PerformanceSample>>(
            "getRecentPerformanceSamples", params
        )
    }

}
