/*
 * Multiplexes Solana JSON-RPC subscriptions (account, slot, signature, block) over one WSClient
 * connection and fans each incoming notification out to a per-subscription channel. A subscribe
 * method sends its request through wsClient.call, and the handler receives the subscription id,
 * builds a channel and handle, and records the handle in the map for that method. connect() must
 * run first: it installs the connection's event channel and launches a loop that parses each raw
 * message's header and routes it by method name to a typed handler. That handler looks the
 * subscription up by id, decodes the payload, stamps it with slot and local receive time, and
 * sends it. Every closing path (a handle, close(), or completion of the scope's Job) removes
 * handles from the maps and closes their channels.
 */
package io.norvero.blockchain.solana.core

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw
import io.norvero.blockchain.solana.rpc.model.Block
import io.norvero.blockchain.solana.rpc.model.BlockRaw
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.SignatureStatusNotification
import io.norvero.blockchain.solana.rpc.model.SignatureStatusNotificationRaw
import io.norvero.blockchain.solana.rpc.model.Slot
import io.norvero.blockchain.solana.rpc.model.SlotRaw
import io.norvero.blockchain.solana.util.registerAddressSerializer
import io.norvero.blockchain.solana.util.registerBlockHashSerializer
import io.norvero.blockchain.solana.util.registerSignatureSerializer
import io.norvero.blockchain.solana.util.registerULongSerializer

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

/**
 * The four subscription maps are written by subscribe callers and close paths and read by the
 * event loop coroutine, which is why they are ConcurrentHashMaps.
 */
class APISubscriptionClient(
    private val wsClient: WSClient,
    private val coroutineScope: CoroutineScope,
    val commitment: Commitment,
    private val enableCompression: Boolean = true
) {
    /**
     * Builds the WSClient from an endpoint and optional proxy on the same scope, so the connection
     * and the event loop share a lifetime.
     */
    constructor(
        endpoint: String,
        proxy: String? = null,
        coroutineScope: CoroutineScope,
        commitment: Commitment,
        enableCompression: Boolean = true
    ) :
        this(WSClient(endpoint, proxy, coroutineScope), coroutineScope, commitment, enableCompression)

    /**
     * Only method is used for routing; params stays a raw JsonNode until the method is known, then
     * handleEvent's per-type handlers convert it to the matching wrapper.
     */
    data class NotificationHeader(
        @JsonProperty("jsonrpc") val jsonRPCID: String,
        val method: String,
        val params: JsonNode
    )

    /**
     * subscription is the id returned when subscribing, and it is the key into the subscription
     * maps; a null result makes every handler log and drop the message.
     */
    data class NotificationWrapper<T>(val result: T?, val subscription: Long)

    /**
     * err may be absent (null here) or a JSON null node; handleBlockEvent treats both as no error.
     */
    private data class BlockNotificationWrapper(
        val slot: Long,
        val block: BlockRaw?,
        @JsonProperty("err") val error: JsonNode?
    )

    /**
     * The address is passed to decode for every account notification of this subscription.
     */
    data class AccountSubscriptionMeta(val address: Address)
    /**
     * The parser and repository are handed to toModel when each block notification is converted.
     */
    data class BlockSubscriptionMeta(
        val parser: TransactionParser,
        val addressTableAccountRepository: AddressTableAccountRepository,
    )

    /**
     * apiName is sent as the request method; notificationAPIName is matched against the method
     * field of incoming messages.
     */
    enum class SubscriptionMethod(val apiName: String, val notificationAPIName: String) {
        ACCOUNT_SUBSCRIBE("accountSubscribe", "accountNotification"),
        SLOT_SUBSCRIBE("slotSubscribe", "slotNotification"),
        SIGNATURE_SUBSCRIBE("signatureSubscribe", "signatureNotification"),
        BLOCK_SUBSCRIBE("blockSubscribe", "blockNotification");

        companion object {
            /**
             * Keyed by notification name, so "slotNotification" maps to SLOT_SUBSCRIBE; an unknown
             * name throws, and handleEvent catches and logs it.
             */
            private val namesMapping = values().associateBy { it.notificationAPIName }
            fun fromNotificationID(key: String): SubscriptionMethod {
                return namesMapping[key] ?: throw IllegalArgumentException("Unknown subscription method $key")
            }
        }
    }

    /**
     * Owns the consumer-facing channel; close() removes the handle from the client's map for its
     * method and closes the channel.
     */
    class SubscriptionHandle<T, META : Any>(
        internal val client: APISubscriptionClient,
        internal val channel: Channel<T>,
        internal val method: SubscriptionMethod,
        internal val id: Long,
        internal val meta: META,
    ) {
        suspend fun close() {
            client.closeOneSubscription(this)
        }
    }

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Unknown properties are ignored so extra fields in server payloads do not fail conversion;
     * the registered serializers cover the custom address, hash, signature and ULong types.
     */
    private val mapper = jacksonObjectMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        registerAddressSerializer(this)
        registerBlockHashSerializer(this)
        registerSignatureSerializer(this)
        registerULongSerializer(this)
    }

    /**
     * Starts as an unbuffered channel that nothing here writes to; connect() replaces it with the
     * connection's channel, and handleEvents reads whatever it holds at each receive.
     */
    private val eventChannel = AtomicReference(Channel<String>(capacity = 0))
    /**
     * One map per method, keyed by subscription id, so a handler only has to look up the id in its
     * own map.
     */
    private val accountSubscriptions = ConcurrentHashMap<Long, SubscriptionHandle<AccountInfo, AccountSubscriptionMeta>>()
    private val slotSubscriptions = ConcurrentHashMap<Long, SubscriptionHandle<Slot, Unit>>()
    private val signatureSubscriptions = ConcurrentHashMap<Long, SubscriptionHandle<SignatureStatusNotification, Unit>>()
    private val blockSubscriptions = ConcurrentHashMap<Long, SubscriptionHandle<Block, BlockSubscriptionMeta>>()

    /**
     * The channel is set before the loop is launched so the loop reads from the live connection.
     * The completion hook needs the scope to hold a Job (the !! throws otherwise); it uses
     * runBlocking because completion handlers cannot suspend. When the scope ends, including when
     * handleEvents cancels it, all subscriber channels get closed.
     */
    suspend fun connect() {
        val channel = wsClient.connect()
        eventChannel.set(channel)
        coroutineScope.coroutineContext[Job]!!.invokeOnCompletion { runBlocking { closeAllSubscriptions() } }
        coroutineScope.launch {
            handleEvents()
        }
    }

    /**
     * Failures while closing subscriptions are logged and swallowed so the websocket is still
     * closed.
     */
    suspend fun close() {
        try {
            closeAllSubscriptions()
        } catch (e: Throwable) {
            logger.warn("Unexpected exception while closing APISubscriptionClient", e)
        }
        wsClient.close()
    }

    /**
     * Returns a separate client on a cloned WSClient and the given scope; its maps start empty and
     * it needs its own connect() call.
     */
    fun clone(
        coroutineScope: CoroutineScope,
        enableCompression: Boolean = this.enableCompression,
    ): APISubscriptionClient {
        return APISubscriptionClient(
            wsClient = wsClient.clone(coroutineScope),
            coroutineScope = coroutineScope,
            commitment = commitment,
            enableCompression = enableCompression,
        )
    }

    suspend fun subscribeForAccountInfo(
        address: Address
    ): APISubscription<AccountInfo, AccountSubscriptionMeta> {
        // Example params: [address in base58, {"commitment": value, ...encoding entries}]; with
        // Map + Map, keys from the encoding map override equal keys.
        val params = listOf(address.toBase58()) +
                listOf(getCommitmentParam() + getRawEncodingParam(enableCompression))
        // The handle is stored before the subscription is returned; a notification for an id not
        // yet in the map takes the untracked path and is dropped.
        return wsClient.call(
            method = SubscriptionMethod.ACCOUNT_SUBSCRIBE.apiName,
            params = params,
            handler = { id: Long ->
                val channel = Channel<AccountInfo>(SUBSCRIPTION_CHANNEL_BUFFER)
                val handler: SubscriptionHandle<AccountInfo, AccountSubscriptionMeta> = SubscriptionHandle(
                    client = this,
                    channel = channel,
                    method = SubscriptionMethod.ACCOUNT_SUBSCRIBE,
                    id = id,
                    meta = AccountSubscriptionMeta(address)
                )
                val subscription = APISubscription(handler)
                accountSubscriptions[id] = handler
                subscription
            }
        )
    }

    /**
     * Slot subscriptions send no params and carry no meta.
     */
    suspend fun subscribeForSlot(): APISubscription<Slot, Unit> {
        return wsClient.call(
            method = SubscriptionMethod.SLOT_SUBSCRIBE.apiName,
            handler = { id: Long ->
                val channel = Channel<Slot>(SUBSCRIPTION_CHANNEL_BUFFER)
                val handler: SubscriptionHandle<Slot, Unit> = SubscriptionHandle(
                    client = this,
                    channel = channel,
                    method = SubscriptionMethod.SLOT_SUBSCRIBE,
                    id = id,
                    meta = Unit
                )
                val subscription = APISubscription(handler)
                slotSubscriptions[id] = handler
                subscription
            }
        )
    }

    suspend fun subscribeForBlock(
        mentionsAccount: Address?,
        parser: TransactionParser,
        accountRepository: AddressTableAccountRepository,
    ): APISubscription<Block, BlockSubscriptionMeta> {
        // The filter is either {"mentionsAccountOrProgram": base58} or the plain string "all", so
        // the params list holds mixed types.
        val filter = mentionsAccount?.let { mapOf("mentionsAccountOrProgram" to it.toBase58()) } ?: "all"

        // Compression is not requested for blocks, whatever enableCompression says; full
        // transaction details, no rewards, and maxSupportedTransactionVersion 0 so version 0
        // transactions are accepted.
        val params = listOf(
            filter,
            getCommitmentParam() + getRawEncodingParam(false) + mapOf(
                "transactionDetails" to "full",
                "showRewards" to false,
                "maxSupportedTransactionVersion" to 0
            )
        )

        return wsClient.call(
            method = SubscriptionMethod.BLOCK_SUBSCRIBE.apiName,
            params = params,
            handler = { id: Long ->
                val channel = Channel<Block>(SUBSCRIPTION_CHANNEL_BUFFER)
                val handler = SubscriptionHandle(
                    client = this,
                    channel = channel,
                    method = SubscriptionMethod.BLOCK_SUBSCRIBE,
                    id = id,
                    meta = BlockSubscriptionMeta(
                        parser = parser,
                        addressTableAccountRepository = accountRepository
                    )
                )
                val subscription = APISubscription(handler)
                blockSubscriptions[id] = handler
                subscription
            }
        )
    }

    suspend fun subscribeForSignature(
        signature: Signature,
    ): APISubscription<SignatureStatusNotification, Unit> {
        val params = listOf(signature.toBase58()) +
                listOf(getCommitmentParam())
        return wsClient.call(
            method = SubscriptionMethod.SIGNATURE_SUBSCRIBE.apiName,
            params = params,
            handler = { id: Long ->
                val channel = Channel<SignatureStatusNotification>(1)
                val handler: SubscriptionHandle<SignatureStatusNotification, Unit> = SubscriptionHandle(
                    client = this,
                    channel = channel,
                    method = SubscriptionMethod.SIGNATURE_SUBSCRIBE,
                    id = id,
                    meta = Unit
                )
                val subscription = APISubscription(handler)
                signatureSubscriptions[id] = handler
                subscription
            }
        )
    }

    /**
     * With UNSPECIFIED the commitment key is left out of the request entirely instead of being
     * sent with a value.
     */
    private fun getCommitmentParam(): Map<String, Any> {
        if (commitment == Commitment.UNSPECIFIED) {
            return emptyMap()
        }
        return mapOf("commitment" to commitment.value)
    }

    /**
     * Removing the handle before closing the channel sends later notifications for this id down
     * the untracked path. A send already in flight to the closed channel throws, and handleEvent
     * logs that.
     */
    private suspend fun closeOneSubscription(handle: SubscriptionHandle<*, *>) {
        when (handle.method) {
            SubscriptionMethod.ACCOUNT_SUBSCRIBE -> accountSubscriptions.remove(handle.id)
            SubscriptionMethod.SLOT_SUBSCRIBE -> slotSubscriptions.remove(handle.id)
            SubscriptionMethod.SIGNATURE_SUBSCRIBE -> signatureSubscriptions.remove(handle.id)
            SubscriptionMethod.BLOCK_SUBSCRIBE -> blockSubscriptions.remove(handle.id)
        }
        handle.channel.close()
    }

    /**
     * Each map is copied, then cleared, then its channels are closed, so new lookups miss while
     * consumers see their channels end normally.
     */
    private suspend fun closeAllSubscriptions() {
        val accounts = accountSubscriptions.toMap()
        accountSubscriptions.clear()
        for (handle in accounts.values) {
            handle.channel.close()
        }

        val signatures = signatureSubscriptions.toMap()
        signatureSubscriptions.clear()
        for (handle in signatures.values) {
            handle.channel.close()
        }

        val slots = slotSubscriptions.toMap()
        slotSubscriptions.clear()
        for (handle in slots.values) {
            handle.channel.close()
        }

        val block = blockSubscriptions.toMap()
        blockSubscriptions.clear()
        for (handle in block.values) {
            handle.channel.close()
        }
    }

    /**
     * Cancellation stops the loop. A websocket RPC error or a closed event channel cancels the
     * whole scope, which fires the completion hook set in connect(). Any other exception is logged
     * and the loop goes on to the next event.
     */
    private suspend fun handleEvents() {
        while (true) {
            try {
                val event = eventChannel.get().receive()
                // The receive time is taken before parsing, so decode time does not count toward
                // the timestamp.
                val receivedAt = Instant.now()
                handleEvent(event, receivedAt)
            } catch (e: CancellationException) {
                break
            } catch (e: WSClient.WSRPCException) {
                logger.warn("Websocket has been closed, reason: ${e.message}", e)
                coroutineScope.cancel()
                break
            } catch (e: ClosedReceiveChannelException) {
                coroutineScope.cancel()
                break
            } catch (e: Exception) {
                logger.error("Unhandled exception in event handling loop", e)
            }
        }
    }

    /**
     * Every Throwable is caught here, whether from bad JSON, an unknown method, conversion,
     * decoding, or a send to a closed channel, and is logged with the raw text so one bad message
     * does not end the loop.
     */
    private suspend fun handleEvent(raw: String, receivedAt: Instant) {
        try {
            val header = mapper.readValue<NotificationHeader>(raw)
            when (SubscriptionMethod.fromNotificationID(header.method)) {
                SubscriptionMethod.ACCOUNT_SUBSCRIBE -> handleAccountEvent(header.params, receivedAt)
                SubscriptionMethod.SIGNATURE_SUBSCRIBE -> handleSignatureEvent(header.params, receivedAt)
                SubscriptionMethod.SLOT_SUBSCRIBE -> handleSlotEvent(header.params, receivedAt)
                SubscriptionMethod.BLOCK_SUBSCRIBE -> handleBlockEvent(header.params, receivedAt)
            }
        } catch (e: Throwable) {
            logger.error("Failed to handle event '$raw'", e)
        }
    }

    /**
     * Account results carry a context slot and a raw value; the value is decoded with the address
     * kept in the handle's meta.
     */
    private suspend fun handleAccountEvent(raw: JsonNode, receivedAt: Instant) {
        val event = mapper.convertValue<NotificationWrapper<APIContextResponse<AccountInfoRaw>>>(raw)
        val subscription = accountSubscriptions[event.subscription]
        if (subscription == null) {
            logger.warn("Got event for untracked subscription for ${SubscriptionMethod.ACCOUNT_SUBSCRIBE.apiName}, subsciption id ${event.subscription}")
            return
        }
        if (event.result == null) {
            logger.warn("Got event with missing result for subscription ${SubscriptionMethod.ACCOUNT_SUBSCRIBE.apiName}, subscription id ${event.subscription}")
            return
        }

        // ChainTimestamp pairs the slot from the response context with the local receive time.
        val timestamp = ChainTimestamp(
            slot = event.result.context.slot,
            timestamp = receivedAt,
        )
        val accountInfo = event.result.value
            .decode(subscription.meta.address, timestamp)
        // With 64 items buffered, send suspends until the consumer reads, and because the loop is
        // sequential, that stalls delivery for every subscription.
        subscription.channel.send(accountInfo)
    }

    private suspend fun handleSlotEvent(raw: JsonNode, receivedAt: Instant) {
        val event = mapper.convertValue<NotificationWrapper<SlotRaw>>(raw)
        val subscription = slotSubscriptions[event.subscription]
        if (subscription == null) {
            logger.warn("Got event for untracked subscription for ${SubscriptionMethod.SLOT_SUBSCRIBE.apiName}, subsciption id ${event.subscription}")
            return
        }
        if (event.result == null) {
            logger.warn("Got event with missing result for subscription ${SubscriptionMethod.SLOT_SUBSCRIBE.apiName}, subscription id ${event.subscription}")
            return
        }

        // Slot notifications have no context wrapper, so the slot number comes from the result
        // itself.
        val timestamp = ChainTimestamp(
            slot = event.result.slot,
            timestamp = receivedAt,
        )
        val slot = Slot(
            timestamp = timestamp,
            parent = event.result.parent,
            root = event.result.root,
            slot = event.result.slot,
        )
        subscription.channel.send(slot)
    }

    private suspend fun handleSignatureEvent(raw: JsonNode, receivedAt: Instant) {
        val event = mapper.convertValue<NotificationWrapper<APIContextResponse<SignatureStatusNotificationRaw>>>(raw)
        val subscription = signatureSubscriptions[event.subscription]
        if (subscription == null) {
            logger.warn("Got event for untracked subscription for ${SubscriptionMethod.SIGNATURE_SUBSCRIBE.apiName}, subsciption id ${event.subscription}")
            return
        }
        if (event.result == null) {
            logger.warn("Got event with missing result for subscription ${SubscriptionMethod.SIGNATURE_SUBSCRIBE.apiName}, subscription id ${event.subscription}")
            return
        }

        val timestamp = ChainTimestamp(
            slot = event.result.context.slot,
            timestamp = receivedAt,
        )
        val notification = SignatureStatusNotification(
            timestamp = timestamp,
            error = event.result.value.error
        )
        // The channel is closed after the send, and the id is removed, so any later notification
        // for it takes the untracked path.
        subscription.channel.send(notification)
        // A signature subscription delivers a single notification, so it is dropped afterwards
        subscription.channel.close()
        signatureSubscriptions.remove(event.subscription)
    }

    /**
     * For example, "err": null passes the check and the block is converted, while "err": {...} is
     * logged and no block is sent; a missing block with no error is also dropped.
     */
    private suspend fun handleBlockEvent(raw: JsonNode, receivedAt: Instant) {
        val event = mapper.convertValue<NotificationWrapper<APIContextResponse<BlockNotificationWrapper>>>(raw)
        val subscription = blockSubscriptions[event.subscription]
        if (subscription == null) {
            logger.warn("Got event for untracked subscription for ${SubscriptionMethod.BLOCK_SUBSCRIBE.apiName}, subsciption id ${event.subscription}")
            return
        }
        if (event.result == null) {
            logger.warn("Got event with missing result for subscription ${SubscriptionMethod.BLOCK_SUBSCRIBE.apiName}, subscription id ${event.subscription}")
            return
        }

        val notificationWrapper = event.result.value
        if (notificationWrapper.error != null && !notificationWrapper.error.isNull) {
            logger.warn("Got block notification error: ${notificationWrapper.error}")
            return
        }
        if (notificationWrapper.block == null) {
            logger.warn("Block is absent in notification but no error provided")
            return
        }
        val timestamp = ChainTimestamp(
            slot = event.result.context.slot,
            timestamp = receivedAt,
        )
        // Conversion uses the parser and address-table repository from the handle's meta, so block
        // subscriptions can decode transactions in different ways.
        val block = notificationWrapper.block.toModel(
            timestamp = timestamp,
            parser = subscription.meta.parser,
            addressTableAccountRepository = subscription.meta.addressTableAccountRepository,
        )
        subscription.channel.send(block)
    }

    companion object {
        /**
         * Buffer size for account, slot and block channels; signature channels use 1.
         */
        private const val SUBSCRIPTION_CHANNEL_BUFFER: Int = 64
    }
}
