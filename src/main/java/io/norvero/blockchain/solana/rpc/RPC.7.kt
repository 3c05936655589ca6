package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ConfirmedSignatureInfo
import io.norvero.blockchain.solana.rpc.model.PrioritizationFeeInfo
import io.norvero.blockchain.solana.rpc.model.SignatureStatus
import io.norvero.blockchain.solana.rpc.model.SignatureStatusRaw
import java.time.Instant

class RPC(
    internal val fetcher: Fetcher,
) : AutoCloseable {
    suspend fun getRecentPrioritizationFees(addresses: List<Address>? = null) = fetcher.call<List<PrioritizationFeeInfo>>(
            "getRecentPrioritizationFees",
            buildList { addIfPresent(addresses) }
    )

    suspend fun getSignaturesForAddress(
            address: Address,
            limit: Int? = null,
            before: Signature? = null,
            until: Signature? = null,
            minContextSlot: Long? = null,
    ) = fetcher.call<List<ConfirmedSignatureInfo>>(
            "getSignaturesForAddress",
            buildList {
                add(address)
                addObject {
                    putCommitmentParam()
                    putMinContextSlotParam(minContextSlot)
                    putParam("limit", limit)
                    putParam("before", before)
                    putParam("until", until)
                }
            }
    )

    /**
     * Duplicate signatures collapse to one map entry, and toMap keeps the last one.
     */
    suspend fun getSignatureStatuses(signatures: List<Signature>, searchHistory: Boolean = false): Map<Signature, SignatureStatus> {
        val response = fetcher.call<APIContextResponse<List<SignatureStatusRaw?>>>(
                "getSignatureStatuses",
                buildList {
                    add(signatures)
                    // The options object is sent only when history search is requested; otherwise
                    // the params hold just the signature list.
                    if (searchHistory) {
                        addObject { this["searchTransactionHistory"] = true }
                    }
                }
        )
        val slot = response.context.slot
        // The instant is this machine's clock when the reply arrives, not chain time. It pairs
        // with the reply's context slot, and every status from one call shares it.
        val instant = Instant.now()
        val timestamp = ChainTimestamp(slot, instant)
        // Signatures the node reports no status for are left out of the map.
        return signatures.zip(response.value)
                .mapNotNull { (signature, raw) ->
                    raw?.let {
                        signature to SignatureStatus(
                                timestamp,
                                signature,
                                it.slot,
                                it.confirmations,
                                it.err,
                                it.confirmationStatus
                        )
                    }
                }
                .toMap()
    }

    /**
     * Returns null when the node reports no status for the signature.
     */
    suspend fun getSignatureStatus(signature: Signature, searchHistory: Boolean = false)
            = getSignatureStatuses(listOf(signature), searchHistory)[signature]

    suspend fun getSlot(minContextSlot: Long? = null)
            = fetcher.call<Long>(
            method = "getSlot",
            params = buildList {
                addObject {
                    putCommitmentParam()
                    putMinContextSlotParam(minContextSlot)
                }
            }
    )
}
