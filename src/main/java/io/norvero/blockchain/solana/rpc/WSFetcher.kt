/*
 * Runs JSON-RPC 2.0 over one WebSocket connection to a Solana node, handling both request/response
 * calls and pushed notifications. connect opens the session, starts one receiver coroutine in the
 * supplied scope, and returns a channel for messages that carry no id. call gives each request a
 * new id, stores a CallHandler under that id, sends the request and waits for the result within a
 * timeout. The receiver routes each reply by id to its handler, which completes the awaited
 * result. close fails any pending calls, closes the session, the channel and the HTTP client, and
 * also runs when the scope's Job completes.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.ClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.url
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.set
import io.ktor.serialization.jackson.jackson
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.slf4j.LoggerFactory

class WSFetcher(
    rawEndpoint: Url,
    private val proxyURL: Url? = null,
    private val coroutineScope: CoroutineScope,
    private val connectionTimeout: Duration = DEFAULT_CONNECTION_TIMEOUT,
    private val requestTimeout: Duration = DEFAULT_REQUEST_TIMEOUT,
) {
    // @param endpoint WebSocket endpoint for Solana node
    // @param proxyURL URL of proxy server
    // @param coroutineScope is used for single receiver coroutine
    // from `incoming` channel
    constructor(
        endpoint: String,
        proxyURL: String? = null,
        coroutineScope: CoroutineScope,
    ) : this(Url(endpoint), proxyURL?.let { Url(it) }, coroutineScope)

    companion object {
        val DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(10)
        val DEFAULT_REQUEST_TIMEOUT  = Duration.ofSeconds(5)
        val DEFAULT_PING_INTERVAL = Duration.ofSeconds(10)
        private const val EVENT_CHANNEL_BUFFER = 64
    }
    private val endpoint = when (rawEndpoint.protocol) {
        URLProtocol.HTTP -> URLBuilder(rawEndpoint).apply {
            set(scheme = "ws")
        }.build()
        URLProtocol.HTTPS -> URLBuilder(rawEndpoint).apply {
            set(scheme = "wss")
        }.build()
        URLProtocol.WS, URLProtocol.WSS ->
            rawEndpoint
        else ->
            throw IllegalArgumentException("Unsupported protocol for endpoint $rawEndpoint")
    }

    private val logger = LoggerFactory.getLogger(this::class.java)

    data class WSRPCRequest(
        val method: String,
        val id: Long,
        val params: List<Any>? = null,
    ) {
        // This is a body property rather than a constructor parameter, so it is always serialized
        // as "2.0" but is not part of equals or copy.
        @JsonProperty("jsonrpc")
        val jsonRPCID = "2.0"
    }
    data class WSRPCResponse(
        @JsonProperty("jsonrpc")
        val jsonRPCID: String,
        val id: Long,
        val result: JsonNode?,
        val error: WSRPCError?,
    )
    data class WSRPCError(
        val code: Long,
        val message: String,
        val data: JsonNode?,
    )
    /**
     * Failures raised locally (not connected, transport errors, decoding errors) use code 0, while
     * node-reported errors carry the node's code and data.
     */
    class WSRPCException(
        val method: String,
        val code: Long,
        val rpcMessage: String,
        val details: JsonNode? = null,
    ) : Exception(
        "Method $method call failed, " +
        "code $code, message: $rpcMessage"
    )
    /**
     * Only id is read, so any JSON object parses; a missing or null id marks a notification rather
     * than a call reply.
     */
    private data class WSRPCHeader(
        val id: Long?,
    )

    private val mapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    private val headerCheckMapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    /**
     * The client is built lazily on first use, so the timeout and proxy values are read at that
     * point.
     */
    private val fetcher: HttpClient by lazy {
        HttpClient(CIO) {
            engine {
                // Inside engine, endpoint is the CIO engine's endpoint configuration, not this
                // class's endpoint property.
                endpoint.connectTimeout = connectionTimeout.toMillis()
            }
            install(ContentNegotiation) {
                jackson {
                    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                }
            }
            install(WebSockets) {
                pingIntervalMillis = DEFAULT_PING_INTERVAL.toMillis()
            }
            install(UserAgent) {
                agent = "norvero libsolana client v0.1"
            }
            if (proxyURL != null) {
                engine {
                    proxy = ProxyBuilder.http(proxyURL)
                }
            }
        }
    }

    /**
     * The first id issued is 1, because incrementAndGet is applied to 0.
     */
    private val requestIDCounter = AtomicLong(0)
    private val isConnected = AtomicBoolean(false)
    /**
     * Maps a request id to the handler waiting for that reply, from registration in call until the
     * finally block removes it.
     */
    private val inFlightRPCRequests = ConcurrentHashMap<Long, CallHandler<*, *>>()
    lateinit var session: ClientWebSocketSession
    private lateinit var eventChannel: Channel<String>

    suspend fun connect(): Channel<String> {
        session = fetcher.webSocketSession {
            url(endpoint)
        }
        eventChannel = Channel(EVENT_CHANNEL_BUFFER)
        // The scope must contain a Job, or the !! throws. When that Job completes or is cancelled,
        // close runs blocking on the completing thread with the cause, so pending calls fail with
        // that cause.
        coroutineScope.coroutineContext[Job]!!.invokeOnCompletion { error ->
            runBlocking {
                close(error)
            }
        }
        // This is the only reader of session.incoming; all replies and notifications pass through
        // it.
        coroutineScope.launch {
            handleIncomingMessages()
        }
        // The flag is set only after the receiver is launched, so a call made earlier fails fast
        // with "not connected".
        isConnected.set(true)
        return eventChannel
    }

    suspend fun close(reason: Throwable? = null) {
        isConnected.set(false)
        // Every pending caller is resumed with the given reason, or with a generic exception when
        // the close is normal.
        inFlightRPCRequests.forEach { (_, h) ->
            h.abort(
                reason ?: Exception("WSClient have been closed")
            )
        }
        inFlightRPCRequests.clear()
        // Resetting the counter restarts ids at 1.
        requestIDCounter.set(0)

        if (::session.isInitialized) {
            session.close()
        }
        if (::eventChannel.isInitialized) {
            eventChannel.close()
        }
        fetcher.close()
    }

    /**
     * Returns a new instance with the same endpoint, proxy and timeouts but its own client,
     * session and state; the endpoint is already ws or wss here, so it takes the pass-through
     * branch.
     */
    fun clone(coroutineScope: CoroutineScope): WSFetcher {
        return WSFetcher(
            endpoint,
            proxyURL,
            coroutineScope,
            connectionTimeout,
            requestTimeout,
        )
    }

    /**
     * reified RESPONSE lets the caller omit the TypeReference, which is built here from the type
     * argument.
     */
    suspend inline fun <reified RESPONSE, RESULT> call(
        method: String, params: List<Any>? = null,
        noinline handler: (RESPONSE) -> RESULT,
    ): RESULT = call(
        method, params, jacksonTypeRef<RESPONSE>(),
        handler
    )

    suspend fun <RESPONSE, RESULT> call(
        method: String, params: List<Any>?,
        typeRef: TypeReference<RESPONSE>,
        handler: (RESPONSE) -> RESULT,
    ): RESULT {
        if (!isConnected.get()) {
            throw WSRPCException(method, 0, "WSClient is not connected")
        }
        val id = requestIDCounter.incrementAndGet()
        val request = WSRPCRequest(method, id, params)
        val callHandler = CallHandler(mapper, method, typeRef, handler)
        // The handler is registered before sending, so a reply that arrives immediately still
        // finds it.
        inFlightRPCRequests[id] = callHandler
        val rawRequest = mapper.writeValueAsString(request)
        try {
            // The timeout covers both the send and the wait. Its TimeoutCancellationException is a
            // CancellationException, so it is rethrown as is rather than wrapped.
            return withTimeout(requestTimeout.toMillis()) {
                session.send(rawRequest)
                callHandler.await()
            }
        } catch (e: Throwable) {
            when (e) {
                is CancellationException,
                is WSRPCException -> throw e
                else -> throw WSRPCException(method, 0, e.message ?: "<unknown reason>")
            }
        } finally {
            // The entry is removed on success, error and timeout alike, so a late reply only
            // produces the warning in handleMessage.
            inFlightRPCRequests.remove(id)
        }
    }

    private class CallHandler<RESPONSE, RESULT> (
        private val mapper: ObjectMapper,
        private val method: String,
        private val typeRef: TypeReference<RESPONSE>,
        private val handler: (RESPONSE) -> RESULT
    ) {
        private val deferredResult = CompletableDeferred<RESULT>()

        /**
         * Parses the whole reply. An error object fails the call with the node's code, message and
         * data. Otherwise the result node is converted to RESPONSE and passed through handler, and
         * a null result or a failed conversion fails the call with that exception.
         */
        fun handle(rawMessage: String) {
            val responseHeader = mapper.readValue<WSRPCResponse>(rawMessage)
            if (responseHeader.error != null) {
                deferredResult.completeExceptionally(
                    WSRPCException(
                        method, responseHeader.error.code, responseHeader.error.message,
                        responseHeader.error.data
                    )
                )
                return
            }
            try {
                val response = mapper.convertValue(responseHeader.result!!, typeRef)
                deferredResult.complete(handler(response!!))
            } catch (e: Exception) {
                deferredResult.completeExceptionally(e)
            }
        }
        suspend fun await(): RESULT {
            return deferredResult.await()
        }
        /**
         * Completing an already completed deferred has no effect, so aborting a finished call is
         * harmless.
         */
        fun abort(reason: Throwable) {
            deferredResult.completeExceptionally(reason)
        }
    }

    private suspend fun handleIncomingMessages() {
        logger.debug("WSClient started polling for messages")
        subscription@ while (true) {
            try {
                // Suspends until a frame arrives. If the session's channel is closed this throws a
                // non-cancellation exception, which leads to the scope-wide cancel below.
                val frame = session.incoming.receive()
                if (frame is Frame.Text) {
                    handleMessage(frame.readText())
                } else {
                    logger.debug("received non-text message: $frame")
                }
            } catch (_: CancellationException) {
                // Cancellation of this coroutine ends the loop quietly, without cancelling the
                // scope.
                break@subscription
            } catch (e: Exception) {
                // Any other failure cancels the whole scope with the error as its cause, which in
                // turn triggers close through the handler registered in connect.
                coroutineScope.cancel(
                    CancellationException("WSClient terminated")
                        .apply {
                            initCause(e)
                        }
                )
                break@subscription
            }
        }
    }

    private suspend fun handleMessage(raw: String) {
        // A message that is not valid JSON throws here and ends the receive loop through its
        // generic catch.
        val header = headerCheckMapper.readValue<WSRPCHeader>(raw)
        header.id?.also { id ->
            val callHandler = inFlightRPCRequests[id]
                ?: run {
                    logger.warn("WSRPC: no-one waiting for response for request id $id")
                    return
                }
            // A parse failure inside handle is not caught by the handler, so it also propagates to
            // the receive loop.
            callHandler.handle(raw)
            return
        }

        // The send suspends once 64 notifications are unread, and that stalls the receive loop,
        // delaying call replies too.
        eventChannel.send(raw)
    }
}
