package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ClusterNodeInfo
import io.norvero.blockchain.solana.rpc.model.EpochInfo
import io.norvero.blockchain.solana.rpc.model.EpochSchedule
import io.norvero.blockchain.solana.rpc.model.FeeInfo
import io.norvero.blockchain.solana.spl.token.toRealAmount
import okhttp3.OkHttpClient
import java.time.Instant
import java.util.Base64

class RPC(endpoint: Endpoint, client: OkHttpClient = OkHttpClient(), enablePrometheusMetrics: Boolean = false) : AutoCloseable {

    private val fetcher: Fetcher = Fetcher(endpoint, client, enablePrometheusMetrics)

    suspend fun getBlockTime(blockNumber: Long): Long {
        val method = "getBlockTime"
        val params = listOf(blockNumber)
        val typeRef = jacksonTypeRef<Long>()
        return fetcher.call(method, params, typeRef)
    }

    suspend fun getClusterNodes(): List<ClusterNodeInfo> {
        val method = "getClusterNodes"
        // This method takes no arguments, so null is passed instead of a list.
        val params = null
        val typeRef = jacksonTypeRef<List<ClusterNodeInfo>>()
        return fetcher.call(method, params, typeRef)
    }

    suspend fun getEpochInfo(minContextSlot: Long? = null): EpochInfo {
        val method = "getEpochInfo"
        // The config object is always sent, carrying the commitment even when minContextSlot is
        // null.
        val params: List<Any> = buildList {
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        val typeRef = jacksonTypeRef<EpochInfo>()
        return fetcher.call(method, params, typeRef)
    }

    suspend fun getEpochSchedule(): EpochSchedule {
        val method = "getEpochSchedule"
        val params = null
        val typeRef = jacksonTypeRef<EpochSchedule>()
        return fetcher.call(method, params, typeRef)
    }

    suspend fun getFeeForMessage(message: String, minContextSlot: Long?): FeeInfo? {
        val method = "getFeeForMessage"
        // Order matters: the encoded message comes first, then the config object.
        val params: List<Any> = buildList {
            add(message)
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        val typeRef = jacksonTypeRef<APIContextResponse<ULong>>()
        val response = fetcher.call(method, params, typeRef)

        // A missing value means the node could not price the message.
        return response.value?.let {
            // The timestamp pairs the response's context slot with the local clock at receipt, not
            // that slot's block time. The raw integer fee is turned into a real amount through
            // SOLMint.
            FeeInfo(response.context.let { ctx -> ChainTimestamp(ctx.slot, Instant.now()) }, SOLMint.toRealAmount(it))
        }
    }

    suspend fun getFeeForMessage(message: ByteArray, minContextSlot: Long?): FeeInfo? {
        // Base64-encodes the serialized message before delegating, so the String overload expects
        // text that is already encoded and sends it unchanged.
        return getFeeForMessage(message = Base64.getEncoder().encodeToString(message), minContextSlot)
    }

    suspend fun getFirstAvaliableBlock(): Long {
        val method = "getFirstAvailableBlock"
        val params = null
        val typeRef = jacksonTypeRef<Long>()
        return fetcher.call(method, params, typeRef)
    }

    suspend fun getGenesisHash(): String {
        val method = "getGenesisHash"
        val params = null
        val typeRef = jacksonTypeRef<String>()
        return fetcher.call(method, params, typeRef)
    }

}
