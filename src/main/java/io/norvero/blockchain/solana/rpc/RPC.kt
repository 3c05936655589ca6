package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.AccountNotFoundException
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.AddressTableRepositoryNetwork
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.Account
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw
import io.norvero.blockchain.solana.rpc.model.Block
import io.norvero.blockchain.solana.rpc.model.BlockRaw
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.rpc.model.SOLBalance
import io.norvero.blockchain.solana.spl.token.toRealAmount

import java.time.Duration
import java.time.Instant
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("TooManyFunctions")
class RPC(
    internal val fetcher: Fetcher,
    val commitment: Commitment,
    private val enableCompression: Boolean = true,
    suppliedAddressTableAccountRepository: AddressTableAccountRepository? = null,
) : AutoCloseable {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * When no repository is supplied, address lookup tables are fetched through this same client,
     * using its commitment.
     */
    private val addressTableAccountRepository =
        suppliedAddressTableAccountRepository
            ?: AddressTableRepositoryNetwork(rpcClient = this)

    constructor(
        endpoint: String,
        proxyURL: String? = null,
        commitment: Commitment,
        enableCompression: Boolean = true,
        suppliedAddressTableAccountRepository: AddressTableAccountRepository? = null,
    ) : this(
        Fetcher(endpoint, proxyURL),
        commitment,
        enableCompression,
        suppliedAddressTableAccountRepository,
    )

    /**
     * The copy shares the fetcher, the compression setting and the address table repository. Only
     * the commitment differs, so already resolved lookup tables are reused.
     */
    fun withCommitment(commitment: Commitment) =
        RPC(
            fetcher,
            commitment,
            enableCompression,
            addressTableAccountRepository,
        )

    /**
     * Return all information associated with the account of provided Pubkey.
     *
     * @return [AccountInfo] with all information associated with the [Account] of provided account.
     */
    suspend fun getAccountInfo(
        address: Address,
        dataSlice: DataSlice? = null,
    ): AccountInfo {
        val params =
            buildList {
                add(address)
                addObject {
                    putCommitmentParam()
                    putEncodingParam()
                    putDataSliceParam(dataSlice)
                }
            }

        val response = fetcher.call<APIContextResponse<AccountInfoRaw?>>("getAccountInfo", params)

        // A null value means the account does not exist at this commitment. It is turned into
        // AccountNotFoundException rather than a null result.
        return if (response.value != null) {
            // The timestamp pairs the slot the node answered at with local wall-clock time, not
            // the chain's block time.
            val timestamp = ChainTimestamp(response.context.slot, Instant.now())
            response.value.decode(address, timestamp)
        } else {
            throw AccountNotFoundException("Account $address does not exist")
        }
    }

    /**
     * Throws AccountNotFoundException when the account is missing, as getAccountInfo does.
     */
    suspend fun <T> getAccount(
        address: Address,
        contentCodec: BinaryCodec<T>,
    ): Account<T> = getAccountInfo(address).decode(contentCodec)

    suspend fun <T> getAccount(
        address: Address,
        accountCodec: AccountDecoder<T>,
    ): T = accountCodec.decodeAccount(getAccountInfo(address))

    suspend fun getBalance(owner: Address): SOLBalance {
        val params = buildList {
            add(owner)
            addObject {
                putCommitmentParam()
            }
        }
        val result = fetcher.call<APIContextResponse<ULong>>("getBalance", params)
        // The raw value is in lamports and is scaled by the SOL mint's decimals, e.g.
        // 1_500_000_000 lamports becomes 1.5.
        val balance = SOLMint.toRealAmount(result.value)
        val slot = result.context.slot
        return SOLBalance(ChainTimestamp(slot, Instant.now()), balance)
    }

    /**
     * Returns identity and transaction information about a confirmed block in the ledger
     *
     * @param slot [Long]
     */
    suspend fun getBlock(
        slot: Long,
        parser: TransactionParser,
        rewards: Boolean,
    ): Block? {
        val params = buildList {
            add(slot)
            addObject {
                putCommitmentParam()
                putEncodingParam()
                this["transactionDetails"] = "full"
                this["rewards"] = rewards
                // Without this field, the node rejects blocks that contain versioned (v0)
                // transactions.
                this["maxSupportedTransactionVersion"] = 0
            }
        }
        // A null block from the node is passed on as null. The timestamp is stamped with the
        // block's parentSlot, not the requested slot.
        return fetcher.call<BlockRaw?>("getBlock", params)
            ?.let { block ->
                val timestamp = ChainTimestamp(block.parentSlot, Instant.now())
                block.toModel(
                    chainTimestamp = timestamp,
                    parser = parser,
                    addressTableAccountRepository = addressTableAccountRepository,
                )
            }
    }

    companion object {
        /**
         * getMultipleAccounts accepts at most 100 keys per request.
         */
        private const val FETCH_MULTIACCOUNT_BATCH_SIZE = 100
        const val DEFAULT_SEND_TRANSACTION_TRIES = 10
        const val DEFAULT_FETCH_MULTIPLE_ACCOUNTS_CONCURRENCY = 4
        val DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL: Duration = Duration.ofSeconds(1)
        /**
         * With the one-second default interval, this allows about 30 polls.
         */
        val DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT: Duration = Duration.ofSeconds(30)
    }

}
