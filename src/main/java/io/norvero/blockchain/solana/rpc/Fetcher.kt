/*
 * Sends JSON-RPC 2.0 calls by HTTP POST to one endpoint, optionally through an HTTP proxy, and
 * turns each reply into a typed value. A call builds an RPCRequest with a fresh id and posts it
 * through the Ktor CIO client, whose own Jackson setup serializes the body. The reply is read as
 * text, parsed into RPCResponse by a separate mapper, and its result node is converted to the
 * requested type. Any failure other than cancellation reaches the caller as RPCException. The HTTP
 * client lives until close is called.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.readValue
import io.norvero.blockchain.solana.util.registerAddressSerializer
import io.norvero.blockchain.solana.util.registerBlockHashSerializer
import io.norvero.blockchain.solana.util.registerSignatureSerializer
import io.norvero.blockchain.solana.util.registerULongSerializer
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.jackson.jackson
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

@Suppress("unused")
class Fetcher(
    val endpoint: Url,
    val proxyURL: Url? = null,
) {
    constructor(endpoint: String, proxyURL: String? = null) : this(Url(endpoint), proxyURL?.run { Url(this) })

    class RPCException(
        val method: String,
        val code: Long,
        val rpcMessage: String,
        val details: JsonNode? = null,
    ) : Exception("Method $method call failed, code $code, message: $rpcMessage, details: $details")

    /**
     * Ids start at 1 because incrementAndGet returns the increased value; the atomic counter gives
     * concurrent calls distinct ids.
     */
    private val requestIDCounter = AtomicInteger(0)

    data class RPCRequest(
        val id: Int,
        val method: String,
        val params: List<Any?>? = null,
    ) {
        @Suppress("PropertyName")
        @JsonProperty("jsonrpc")
        val jsonRPCID: String = "2.0"
    }

    data class RPCError(
        val code: Long,
        val message: String,
        val data: JsonNode?,
    )

    data class RPCResponse(
        @JsonProperty("jsonrpc")
        val jsonRPCID: String,
        val id: Int,
        val result: JsonNode?,
        val error: RPCError?,
    )

    /**
     * Parses reply text and converts result nodes; unknown properties are ignored so extra reply
     * fields don't fail parsing, and the same custom serializers as the client keep both
     * directions consistent.
     */
    private val mapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        registerSignatureSerializer(this)
        registerAddressSerializer(this)
        registerBlockHashSerializer(this)
        registerULongSerializer(this)
    }

    private val fetcher = HttpClient(CIO) {
        install(ContentNegotiation) {
            jackson {
                // Applies to the request body that setBody serializes, separate from the mapper
                // above.
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                registerSignatureSerializer(this)
                registerAddressSerializer(this)
                registerBlockHashSerializer(this)
                registerULongSerializer(this)
            }
        }
        install(UserAgent) {
            agent = "norvero libsolana client v0.1"
        }
        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT.toMillis()
        }
        // Install proxy if needed.
        proxyURL?.let {
            engine {
                proxy = ProxyBuilder.http(it)
            }
        }
    }

    /**
     * The reified wrapper captures T's full generic type, such as List<String>, which a plain
     * Class could not carry.
     */
    suspend inline fun <reified T> call(method: String, params: List<Any?>? = null): T {
        return call(method, params, jacksonTypeRef<T>())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun <T> call(method: String, params: List<Any?>? = null, typeRef: TypeReference<T>): T {
        // Any failure other than an RPCException or a cancellation is wrapped into an RPCException.
        try {
            val request = RPCRequest(requestIDCounter.incrementAndGet(), method, params)
            val rawResponse = fetcher.post(endpoint) {
                setBody(request)
                contentType(ContentType.Application.Json)
            }
            // A non-2xx status becomes the exception code, so an HTTP 429 gives code 429, with the
            // trimmed body in the message.
            if (!rawResponse.status.isSuccess()) {
                val code = rawResponse.status
                throw RPCException(method, code.value.toLong(),
                    "RPC responded $code, body: ${trimResponseForLog(rawResponse.bodyAsText())}")
            }
            val responseSource = rawResponse.bodyAsText()
            val response = mapper.readValue<RPCResponse>(responseSource)
            if (response.error != null) {
                throw RPCException(method, response.error.code, response.error.message, response.error.data)
            }
            try {
                // A reply with neither error nor result fails at the non-null assertion and is
                // reported here as a conversion failure with code 0.
                return mapper.convertValue<T>(response.result!!, typeRef)
            } catch (e: Exception) {
                throw RPCException(method, 0,
                    "Failed to convert response: ${e.message}. Source response: ${trimResponseForLog(responseSource)}")
            }
        } catch (e: RPCException) {
            // Rethrown as it is so the Throwable branch below does not wrap it a second time.
            throw e
        } catch (e: CancellationException) {
            // The caller's cancellation passes through as it is.
            throw e
        } catch (e: Throwable) {
            // Covers timeouts, network errors and unparsable reply text, all reported with code 0.
            throw RPCException(method, 0, "Failed to process request: ${e.message}")
        }
    }

    private fun trimResponseForLog(response: String) =
        if (response.length > MAX_RESPONSE_LENGTH_IN_EXCEPTION) {
            // Counts characters: a 1500-character body keeps its first 1000 and appends "... [500
            // bytes trimmed]".
            val lengthTrimmed = response.length - MAX_RESPONSE_LENGTH_IN_EXCEPTION
            response.take(MAX_RESPONSE_LENGTH_IN_EXCEPTION) + "... [$lengthTrimmed bytes trimmed]"
        } else response

    /**
     * Releases the underlying HTTP client.
     */
    fun close() {
        fetcher.close()
    }

    /**
     * The copy gets its own HTTP client and an id counter that starts over at 1.
     */
    fun clone() = Fetcher(endpoint, proxyURL)

    companion object {
        // Applied by HttpTimeout as the limit for each whole request.
        val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(60)
        const val MAX_RESPONSE_LENGTH_IN_EXCEPTION = 1000
    }
}
