package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.node.NullNode
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactArrayCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.transaction.ProgramInstructionBundle
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResult
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResultRaw
import java.net.URL
import java.time.Duration
import java.time.Instant

class RPC @JvmOverloads constructor(
    endpointUrl: URL,
    private val commitment: Commitment = Commitment.UNSPECIFIED,
    private val enableCompression: Boolean = false,
    httpTransport: HttpTransport = JDKHttpClient(),
    commitmentProvider: CommitmentProvider? = null,
) : AutoCloseable {
    internal val fetcher = Fetcher(endpointUrl, httpTransport, commitmentProvider)

    companion object {
        val DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL = Duration.ofSeconds(1)

        val DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT = Duration.ofSeconds(30)
    }

    /**
     * Builds wire bytes for a transaction with no real signatures or blockhash, for use where
     * those are not checked or get replaced.
     */
    private fun encodeNonSignedTransaction(bundle: ProgramInstructionBundle): ByteArray {
        val message = Transaction.encodeMessage(
            bundle = bundle,
            recentBlockHash = BlockHash.ZERO,
        )
        // One placeholder signature per signer account, so the signature array length matches the
        // number of signers the message expects.
        val totalRequiredSignatures = bundle.accounts.count { it.isSigner }
        val stubSignatures = List(totalRequiredSignatures) { Signature.ZERO }
        return BinaryWriter.buildData {
            // Compact-array length prefix and signatures come first, then the message bytes.
            val codec = CompactArrayCodec(Signature)
            writeValue(stubSignatures, codec)
            writeBytes(message.data)
        }
    }

    internal suspend fun doSimulateTransaction(
        body: String,
        sigVerify: Boolean,
        replaceRecentBlockHash: Boolean,
        accounts: List<Address>,
        minContextSlot: Long?,
    ): TransactionSimulationResult {
        val params = buildList<Any?> {
            add(body)
            addObject {
                // The transaction body is always plain base64; only the returned account data
                // follows enableCompression.
                putEncodingParam(false)
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
                put("sigVerify", sigVerify)
                put("replaceRecentBlockhash", replaceRecentBlockHash)
                // The accounts object is left out entirely when no addresses are requested.
                if (accounts.isNotEmpty()) {
                    putObject("accounts") {
                        putEncodingParam(enableCompression)
                        put("addresses", accounts)
                    }
                }
            }
        }
        val result = fetcher.call<APIContextResponse<TransactionSimulationResultRaw>>(
            method = "simulateTransaction",
            params = params,
        )
        // The slot comes from the response context, but the instant is the local clock when the
        // reply arrived.
        val timestamp = ChainTimestamp(result.context.slot, Instant.now())
        return TransactionSimulationResult.decode(
            raw = result.value,
            accounts = accounts,
            timestamp = timestamp,
        )
    }

    /**
     * Closing the RPC closes its fetcher, and with it the transport it was given.
     */
    override fun close() {
        fetcher.close()
    }

    private fun MutableList<Any?>.addObject(block: MutableMap<String, Any?>.() -> Unit) {
        val obj = HashMap<String, Any?>()
        block(obj)
        add(obj)
    }

    private fun MutableMap<String, Any?>.putObject(key: String, block: MutableMap<String, Any?>.() -> Unit) {
        val obj = HashMap<String, Any?>()
        block(obj)
        put(key, obj)
    }

    // A null value is sent as an explicit JSON null via [NullNode].
    private fun MutableList<Any?>.addNullable(value: Any?) {
        if (value == null) {
            add(NullNode.getInstance())
        } else {
            add(value)
        }
    }

    /**
     * Nulls are dropped, which shifts any later positional params down by one.
     */
    private fun MutableList<Any?>.addIfPresent(value: Any?) {
        if (value == null) {
            return
        }

        add(value)
    }

    private fun MutableMap<String, Any?>.putCommitmentParam() {
        // UNSPECIFIED leaves the commitment key out of the request.
        if (commitment == Commitment.UNSPECIFIED) {
            return
        }
        put("commitment", commitment.value)
    }

    private fun MutableMap<String, Any?>.putEncodingParam(compress: Boolean = enableCompression) {
        put("encoding", if (compress) "base64+zstd" else "base64")
    }

    private fun MutableMap<String, Any?>.putDataSliceParam(dataSlice: DataSlice?) {
        if (dataSlice == null) {
            return
        }
        put("dataSlice", dataSlice)
    }

    /**
     * A null value leaves the key absent rather than sending JSON null.
     */
    private fun MutableMap<String, Any?>.putParam(key: String, param: Any?) {
        if (param == null) {
            return
        }

        put(key, param)
    }

    private fun MutableMap<String, Any?>.putMinContextSlotParam(minContextSlot: Long?): Unit =
        putParam("minContextSlot", minContextSlot)

    private data class AccountHeader(
        @JsonProperty("pubkey")
        val publicKey: Address,
        val account: AccountInfoRaw,
    )
}
