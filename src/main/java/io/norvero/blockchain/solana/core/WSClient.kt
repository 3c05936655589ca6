/*
 * Runs JSON-RPC 2.0 over one websocket session. connect opens the session, starts a read loop in
 * the given scope and returns a channel of server-pushed messages. Each call takes a fresh id,
 * registers a CallHandler under it in a shared map, sends the request and suspends until the read
 * loop routes the matching reply to that handler or the timeout fires. Text messages with no id go
 * to the event channel instead. close fails every pending call and shuts down the session, the
 * channel and the HTTP client, and it also runs when the owning scope's job completes.
 */
package io.norvero.blockchain.solana.core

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
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.plugins.websocket.ClientWebSocketSession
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import org.slf4j.LoggerFactory

/**
 * Websocket client to interact with Solana cluster.
 * Implement basic JSONRPC 2.0 protocol.
 * Received events are dispatched via [Channel].
 */
@Suppress("unused")
class WSClient(rawEndpoint: Url,
               private val proxyURL: Url? = null,
               private val coroutineScope: CoroutineScope,
               private val connectionTimeout: Duration = DEFAULT_CONNECTION_TIMEOUT,
               private val requestTimeout: Duration = DEFAULT_REQUEST_TIMEOUT)
{
    /**
     * Parses both strings with Url and keeps the default connection and request timeouts.
     */
    @Suppress("HttpUrlsUsage")
    constructor(endpoint: String,
                proxyURL: String? = null,
                coroutineScope: CoroutineScope) :
            this(Url(endpoint), proxyURL?.let { Url(it) }, coroutineScope)

    private val endpoint: Url = when (rawEndpoint.protocol) {
        URLProtocol.HTTP -> URLBuilder(rawEndpoint).apply {
            set(scheme = "ws")
        }.build()

        URLProtocol.HTTPS -> URLBuilder(rawEndpoint).apply {
            set(scheme = "wss")
        }.build()

        URLProtocol.WS, URLProtocol.WSS -> rawEndpoint

        else -> throw IllegalArgumentException("Unsupported protocol for endpoint $rawEndpoint")
    }

    private val logger = LoggerFactory.getLogger(javaClass)
    private val mapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    /**
     * Runs on every incoming message; ignoring unknown properties lets any JSON object map onto
     * the id-only header.
     */
    private val headerCheckMapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    private val fetcher by lazy {
        HttpClient(CIO) {
            engine {
                // Inside the engine block, endpoint is the CIO engine's connection settings, not
                // the class property, so this sets the TCP connect timeout.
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
                agent = "acme libsolana client v0.1"
            }

            if (proxyURL != null) {
                engine {
                    proxy = ProxyBuilder.http(proxyURL)
                }
            }

        }
    }
    /**
     * Starts at 0, so the first request id is 1; close resets it.
     */
    private val requestIDCounter = AtomicLong(0)
    private val isConnected = AtomicBoolean(false)
    /**
     * An entry lives from just before the send until call returns or throws; close aborts any that
     * are left.
     */
    private val inFlightRPCRequests = ConcurrentHashMap<Long, CallHandler<*, *>>()
    lateinit var session: ClientWebSocketSession
    private lateinit var eventChannel: Channel<String>

    /**
     * The scope must carry a Job, or the !! below throws. isConnected turns true only after the
     * read loop is launched, so calls made earlier fail at once.
     */
    suspend fun connect(): Channel<String> {
        session = fetcher.webSocketSession {
            url(endpoint)
        }
        eventChannel = Channel(EVENT_CHANNEL_BUFFER)

        // When the scope ends, close runs with the scope's cause, which becomes the abort reason
        // for pending calls.
        coroutineScope.coroutineContext[Job]!!.invokeOnCompletion {
            runBlocking { close(it) }
        }
        coroutineScope.launch {
            handleIncomingMessages()
        }

        isConnected.set(true)

        return eventChannel
    }

    /**
     * Reached from user code, from the completion hook set in connect, or from both; a null reason
     * gives pending calls a generic exception.
     */
    suspend fun close(reason: Throwable? = null) {
        isConnected.set(false)
        inFlightRPCRequests.values.forEach {
            it.abort(reason ?: Exception("WSClient have been closed"))
        }
        inFlightRPCRequests.clear()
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
     * Gives a new, unconnected client with the same settings; endpoint is already ws or wss, so
     * the scheme mapping keeps it as is.
     */
    fun clone(coroutineScope: CoroutineScope): WSClient {
        return WSClient(endpoint, proxyURL, coroutineScope, connectionTimeout, requestTimeout)
    }

    /**
     * The reified type lets jacksonTypeRef keep generic arguments, so a RESPONSE of List<SomeType>
     * decodes each element as SomeType.
     */
    suspend inline fun <reified RESPONSE, RESULT> call(
        method: String,
        params: List<Any>? = null,
        noinline handler: (RESPONSE) -> RESULT
    ): RESULT {
        return call(method, params, jacksonTypeRef(), handler)
    }

    suspend fun <RESPONSE, RESULT> call(
        method: String,
        params: List<Any>?,
        typeRef: TypeReference<RESPONSE>,
        handler: (RESPONSE) -> RESULT
    ): RESULT {
        // Checked only on entry; a close during the wait reaches the caller through the handler's
        // abort instead.
        if (!isConnected.get()) {
            throw WSRPCException(method, 0, "WSClient is not connected")
        }

        val id = requestIDCounter.incrementAndGet()
        val request = WSRPCRequest(
            method = method,
            id = id,
            params = params
        )

        val callHandler = CallHandler(mapper,
                                      method,
                                      typeRef,
                                      handler)

        // Registered before sending, so a fast reply always finds its handler.
        inFlightRPCRequests[id] = callHandler

        val rawRequest = mapper.writeValueAsString(request)
        return try {
            // One timeout covers both the send and the wait: with the default 5 seconds, a send
            // that takes 1 second leaves 4 for the reply.
            withTimeout(requestTimeout.toMillis()) {
                session.send(rawRequest)
                callHandler.await()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: WSRPCException) {
            throw e
        } catch (e: TimeoutCancellationException) {
            throw e
        } catch (e: Throwable) {
            // Other failures, such as a send error or a conversion or handler exception passed on
            // by CallHandler, are wrapped with code 0 and the original message.
            throw (WSRPCException(method, 0, e.message ?: "<unknown reason>"))
        } finally {
            // Once removed, a reply that arrives after a timeout only logs a warning in
            // handleMessage.
            inFlightRPCRequests.remove(id)
        }
    }

    /**
     * A cancellation ends the loop quietly. Any other exception, such as the incoming channel
     * closing or a message that is not valid JSON, cancels the whole scope, which fires the
     * completion hook and so close.
     */
    private suspend fun handleIncomingMessages() {
        logger.debug("WSClient started polling for messages")
        try {
            while (true) {
                when (val frame = session.incoming.receive()) {
                    is Frame.Text ->
                        handleMessage(frame.readText())

                    else ->
                        logger.debug("received non-text message: $frame")
                }
            }
        } catch (e: CancellationException) {
            // Nothing to do, WSClient terminated
        } catch (e: Exception) {
            coroutineScope.cancel(
                CancellationException("WSClient terminated").apply {
                    initCause(e)
                }
            )
        }
    }

    /**
     * A message whose id is a number is a reply and goes to its waiting handler, which parses it
     * again in full. A missing or null id marks a server push.
     */
    private suspend fun handleMessage(raw: String) {
        val header: WSRPCHeader = headerCheckMapper.readValue(raw)

        header.id?.let { id ->
            val callHandler = inFlightRPCRequests[id]

            if (callHandler == null) {
                logger.warn("WSRPC: no-one waiting for response for request id $id")
                return
            }

            callHandler.handle(raw)
            return
        }

        // With 64 unread events buffered this send suspends, and the read loop with it, so replies
        // to calls also wait until the consumer drains the channel.
        eventChannel.send(raw)
    }

    /**
     * Holds one call's decoder and pending result. The read loop completes it through handle and
     * close completes it through abort; only the first completion takes effect.
     */
    internal class CallHandler<RESPONSE, RESULT>(
        private val mapper: ObjectMapper,
        private val method: String,
        private val typeRef: TypeReference<RESPONSE>,
        private val handler: (RESPONSE) -> RESULT,
    ) {
        private val deferredResult = CompletableDeferred<RESULT>()

        fun handle(rawMessage: String) {
            val responseHeader: WSRPCResponse = mapper.readValue(rawMessage)

            // An error object wins over any result and becomes a WSRPCException carrying the
            // server's code, message and data.
            responseHeader.error?.let { error ->
                deferredResult.completeExceptionally(WSRPCException(method, error.code, error.message, error.data))
                return
            }

            // A null or missing result, a failed conversion or a throwing handler fails this call
            // alone; the read loop goes on.
            try {
                val response: RESPONSE = mapper.convertValue(responseHeader.result!!, typeRef)
                deferredResult.complete(handler(response!!))
            } catch (e: Exception) {
                deferredResult.completeExceptionally(e)
            }
        }

        suspend fun await(): RESULT {
            return deferredResult.await()
        }

        fun abort(reason: Throwable) {
            deferredResult.completeExceptionally(reason)
        }
    }

    data class WSRPCRequest(
        val method: String,
        val id: Long,
        val params: List<Any>? = null
    ) {
        /**
         * Serialized as "jsonrpc": "2.0" alongside method, id and params.
         */
        @JsonProperty("jsonrpc") val jsonRPCID = "2.0"
    }

    @Suppress("PropertyName")
    data class WSRPCResponse(
        @JsonProperty("jsonrpc") val jsonRPCID: String,
        val id: Long,
        val result: JsonNode?,
        val error: WSRPCError?,
    )

    @Suppress("unused")
    private data class WSRPCHeader(val id: Long?)

    data class WSRPCError(
        val code: Long,
        val message: String,
        val data: JsonNode?
    )

    /**
     * Failures raised on the client side in call carry code 0.
     */
    class WSRPCException(
        val method: String,
        val code: Long,
        val rpcMessage: String,
        val details: JsonNode? = null
    ) : Exception("Method $method call failed, code $code, message: $rpcMessage")

    /**
     * The request timeout applies to each call; the connection timeout only to opening the
     * connection.
     */
    companion object {
        private const val EVENT_CHANNEL_BUFFER = 64
        val DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(10)
        val DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(5)
        val DEFAULT_PING_INTERVAL = Duration.ofSeconds(10)
    }
}
