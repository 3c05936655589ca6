package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalance
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalanceRaw
import io.norvero.blockchain.solana.rpc.model.SupplyInfo
import io.norvero.blockchain.solana.rpc.model.SupplyInfoRaw

/**
 * Each method builds a positional JSON-RPC parameter list and hands it to fetcher, with the method
 * name as a plain string.
 */
class RPC(
    internal val fetcher: Fetcher,
) : AutoCloseable {

    /**
     * Returns the current slot leader.
     *
     * @param minContextSlot (optional) The minimum slot that the request can be evaluated at
     * @return The slot leader's [Address]
     */
    suspend fun getSlotLeader(
        minContextSlot: Long?
    ): Address =
        fetcher.call<Address>(
            "getSlotLeader",
            buildList<Any> {
                // For this method the config object is the only parameter.
                addObject {
                    putCommitmentParam()
                    putMinContextSlotParam(minContextSlot)
                }
            },
        )

    /**
     * Returns the slot leaders for a given slot range.
     *
     * @param start Start slot
     * @param limit Limit
     * @return List of [Address]
     */
    suspend fun getSlotLeaders(
        start: Long,
        limit: Int,
    ): List<Address> =
        fetcher.call<List<Address>>(
            "getSlotLeaders",
            listOf(start, limit),
        )

    /**
     * Returns the stake minimum delegation, in lamports.
     *
     * @return Value in lamports
     */
    suspend fun getStakeMinimumDelegation(
    ): Long =
        fetcher.call<Number>(
            method = "getStakeMinimumDelegation",
            params = buildList<Any> {
                addObject {
                    putCommitmentParam()
                }
            },
        ).toLong()

    /**
     * Returns information about the current supply
     *
     * @param excludeNonCirculatingAccountsList (optional) exclude non circulating accounts list from response
     * @return The current supply
     */
    suspend fun getSupply(
            excludeNonCirculatingAccountsList: Boolean = false): SupplyInfo =
            fetcher.call<APIContextResponse<SupplyInfoRaw>>(
                    method = "getSupply",
                    params =
                            buildList<Any> {
                                addObject {
                                    putCommitmentParam()
                                    // Always sent, including when false, under the exact field
                                    // name the RPC method expects.
                                    this["excludeNonCirculatingAccountsList"] = excludeNonCirculatingAccountsList
                                }
                            },
            )
                    .let {
                        // Flattens the context/value envelope but keeps the context slot, so
                        // callers know which slot the supply figures were read at.
                        SupplyInfo(
                            ChainTimestamp(it.context.slot),
                            it.value.circulating,
                            it.value.nonCirculating,
                            it.value.nonCirculatingAccounts,
                            it.value.total
                        )
                    }

    /**
     * Returns the token balance of an SPL Token account.
     *
     * @param address           [Address] of Token account to query
     *
     * @return  TokenBalance for the token account
     */

    suspend fun getTokenAccountBalance(
        address: Address
    ): SimpleTokenBalance =
        fetcher.call<APIContextResponse<SimpleTokenBalanceRaw>>(
            method = "getTokenAccountBalance",
            params =
                buildList<Any> {
                    // Solana JSON-RPC parameters are positional, so the account address must come
                    // before the config object.
                    add(address)
                    addObject {
                        //configuration
                        putCommitmentParam()
                    }
                },
        )
            .let {
                // Keeps the context slot alongside the balance, so the amount can be tied to the
                // slot it was read at.
                SimpleTokenBalance(
                    ChainTimestamp(it.context.slot),
                    it.value.amount,
                    it.value.decimals,
                    it.value.uiAmount,
                    it.value.uiAmountString
                )
            }

    /**
     * Does nothing, and the fetcher is never closed here, so closing an RPC leaves the fetcher
     * usable and still open.
     */
    override fun close() {}
}
