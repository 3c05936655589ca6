package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.AccountNotFoundException
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.AddressTableRepositoryNetwork
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.MalformedTransactionException
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactArrayCodec
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.PreparedInstructionBundle
import io.norvero.blockchain.solana.core.transaction.ProgramInstructionBundle
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.Account
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.AccountInfoRaw
import io.norvero.blockchain.solana.rpc.model.Block
import io.norvero.blockchain.solana.rpc.model.BlockCommitment
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.BlockHashInfo
import io.norvero.blockchain.solana.rpc.model.BlockHashInfoRaw
import io.norvero.blockchain.solana.rpc.model.BlockProductionInfo
import io.norvero.blockchain.solana.rpc.model.BlockProductionInfoRaw
import io.norvero.blockchain.solana.rpc.model.BlockRaw
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ClusterNodeInfo
import io.norvero.blockchain.solana.rpc.model.ConfirmedSignatureInfo
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.rpc.model.EpochInfo
import io.norvero.blockchain.solana.rpc.model.EpochSchedule
import io.norvero.blockchain.solana.rpc.model.ExecutedTransaction
import io.norvero.blockchain.solana.rpc.model.ExecutedTransactionRaw
import io.norvero.blockchain.solana.rpc.model.FeeInfo
import io.norvero.blockchain.solana.rpc.model.InflationGovernorInfo
import io.norvero.blockchain.solana.rpc.model.InflationRateInfo
import io.norvero.blockchain.solana.rpc.model.InflationRewardsInfo
import io.norvero.blockchain.solana.rpc.model.LargestAccountFilter
import io.norvero.blockchain.solana.rpc.model.LargestAccountInfo
import io.norvero.blockchain.solana.rpc.model.LargestTokenAccountInfo
import io.norvero.blockchain.solana.rpc.model.LargestTokenAccountInfoRaw
import io.norvero.blockchain.solana.rpc.model.NodeIdentity
import io.norvero.blockchain.solana.rpc.model.NodeVersionInfo
import io.norvero.blockchain.solana.rpc.model.PerformanceSample
import io.norvero.blockchain.solana.rpc.model.PrioritizationFeeInfo
import io.norvero.blockchain.solana.rpc.model.ProgramAccountFilter
import io.norvero.blockchain.solana.rpc.model.SOLBalance
import io.norvero.blockchain.solana.rpc.model.SignatureStatus
import io.norvero.blockchain.solana.rpc.model.SignatureStatusRaw
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalance
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalanceRaw
import io.norvero.blockchain.solana.rpc.model.SnapshotSlotInfo
import io.norvero.blockchain.solana.rpc.model.SupplyInfo
import io.norvero.blockchain.solana.rpc.model.SupplyInfoRaw
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResult
import io.norvero.blockchain.solana.rpc.model.TransactionSimulationResultRaw
import io.norvero.blockchain.solana.rpc.model.VoteAccountsInfo
import io.norvero.blockchain.solana.rpc.model.VoteAccountsInfoRaw
import io.norvero.blockchain.solana.spl.token.UnifiedTokenAccount
import io.norvero.blockchain.solana.spl.token.decodeTokenAccount
import io.norvero.blockchain.solana.spl.token.toRealAmount

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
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
            ?: AddressTableRepositoryNetwork(rpc = this)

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
                // Transactions come only as base64, which is all the block decoder reads.
                putEncodingParam(false)
                this["transactionDetails"] = "full"
                this["rewards"] = rewards
                // Without this field, the node rejects blocks that contain versioned (v0)
                // transactions.
                this["maxSupportedTransactionVersion"] = 0
            }
        }
        // A null block from the node is passed on as null.
        return fetcher.call<BlockRaw?>("getBlock", params)
            ?.let { block ->
                val timestamp = ChainTimestamp(slot, Instant.now())
                block.toModel(
                    timestamp = timestamp,
                    parser = parser,
                    addressTableAccountRepository = addressTableAccountRepository,
                )
            }
    }

  /**
   * Closing the RPC also closes the fetcher it was given.
   */
  override fun close() {
    fetcher.close()
  }

  // BLOCK METHODS

  /**
   * Returns commitment levels for the particular block
   */
  suspend fun getBlockCommitment(
    blockNumber: Long
  ) : BlockCommitment =
    fetcher.call("getBlockCommitment", listOf(blockNumber))

  /**
   * Returns the current block height of the node
   */
  suspend fun getBlockHeight(
    minContextSlot: Long? = null
  ) : Long =
    fetcher.call("getBlockHeight", buildList<Any?> {
      addObject {
        putCommitmentParam()
        putParam("minContextSlot", minContextSlot)
      }
    })

  /**
   * Returns recent block production information from the current or previous epoch
   */
  suspend fun getBlockProduction(
    identity: Address? = null,
    firstSlot: Long? = null,
    lastSlot: Long? = null
  ) : BlockProductionInfo {
    // The range is sent only when firstSlot is given, so a lastSlot passed without a firstSlot is
    // ignored.
    val range = firstSlot?.let {
      mapOf("firstSlot" to firstSlot, "lastSlot" to lastSlot)
    }

    val raw = fetcher.call<APIContextResponse<BlockProductionInfoRaw>>("getBlockProduction", buildList<Any?> {
      addObject {
        putCommitmentParam()
        putParam("identity", identity)
        putParam("range", range)
      }
    })

    // The slot comes from the node, but the time is the local clock when the response is handled,
    // not block time.
    val context = ChainTimestamp(raw.context.slot, Instant.now())

    // Each byIdentity entry is read by position, so a list with fewer than two values throws.
    return BlockProductionInfo(
      context,
      raw.value.byIdentity.mapValues { (_, values) ->
        BlockProductionInfo.ValidatorProduction(values[0], values[1])
      },
      raw.value.range
    )
  }

  /**
   * Returns the block slots starting at [startSlot], optionally up to [endSlot]
   */
  suspend fun getBlocks(
    startSlot: Long,
    endSlot: Long? = null
  ) : List<Long> =
    fetcher.call("getBlocks", buildList<Any?> {
      // Parameters are positional, so startSlot must stay first and the config object last.
      add(startSlot)
      addNullable(endSlot)
      addObject { putCommitmentParam() }
    })

  /**
   * Returns at most [limit] block slots starting at [startSlot]
   */
  suspend fun getBlocksWithLimit(
    startSlot: Long,
    limit: Long
  ) : List<Long> =
    fetcher.call("getBlocksWithLimit", buildList<Any?> {
      add(startSlot)
      add(limit)
      addObject { putCommitmentParam() }
    })

    suspend fun getBlockTime(blockNumber: Long): Long {
        return fetcher.call("getBlockTime", listOf(blockNumber), jacksonTypeRef<Long>())
    }

    suspend fun getClusterNodes(): List<ClusterNodeInfo> {
        // This method takes no arguments, so null is passed instead of a list.
        return fetcher.call("getClusterNodes", null, jacksonTypeRef<List<ClusterNodeInfo>>())
    }

    suspend fun getEpochInfo(minContextSlot: Long? = null): EpochInfo {
        // The config object is always sent, carrying the commitment even when minContextSlot is
        // null.
        val params: List<Any?> = buildList {
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        return fetcher.call("getEpochInfo", params, jacksonTypeRef<EpochInfo>())
    }

    suspend fun getEpochSchedule(): EpochSchedule {
        return fetcher.call("getEpochSchedule", null, jacksonTypeRef<EpochSchedule>())
    }

    suspend fun getFeeForMessage(message: String, minContextSlot: Long?): FeeInfo? {
        // Order matters: the encoded message comes first, then the config object.
        val params: List<Any?> = buildList {
            add(message)
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        val response = fetcher.call("getFeeForMessage", params, jacksonTypeRef<APIContextResponse<ULong?>>())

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
        return fetcher.call("getFirstAvailableBlock", null, jacksonTypeRef<Long>())
    }

    suspend fun getGenesisHash(): String {
        return fetcher.call("getGenesisHash", null, jacksonTypeRef<String>())
    }

  /**
   * Returns the current health of the node.
   * @return A health check result.
   */
  suspend fun getHealth(): String = fetcher.call("getHealth",
    null,
    object : TypeReference<String>() {})

  /**
   * Get the highest slot that the node has a snapshot for.
   * @return The highest slot that the node has a snapshot for.
   */
  suspend fun getHighestSnapshotSlot(): SnapshotSlotInfo = fetcher.call("getHighestSnapshotSlot",
      null,
    object : TypeReference<SnapshotSlotInfo>() {})

  /**
   * Returns the identity pubkey for the current node.
   * @return The identity of the current node.
   */
  suspend fun getIdentity(): NodeIdentity =
    fetcher.call("getIdentity",
      null,
      object : TypeReference<NodeIdentity>() {})

  /**
   * Returns the current inflation governor.
   * @return Current inflation governor.
   */
  suspend fun getInflationGovernor(): InflationGovernorInfo =
    fetcher.call("getInflationGovernor",
      null,
      object : TypeReference<InflationGovernorInfo>() {})

  /**
   * Returns the specific inflation values of the one Epoch.
   * @return Current inflation rate.
   */
  suspend fun getInflationRate(): InflationRateInfo =
    fetcher.call("getInflationRate",
      null,
      object : TypeReference<InflationRateInfo>() {})

  /**
   * Returns the inflation / staking reward for a list of addresses for an Epoch.
   * @param addresses An array of accounts to query.
   * @param epoch An epoch for which the reward occurs.
   * @param minContextSlot The minimum slot that the request can be evaluated at.
   * @return Inflation reward for the requested Accounts, null for an account with no reward.
   */
  suspend fun getInflationReward(addresses: List<Address>? = null,
                                 epoch: BigDecimal? = null,
                                 minContextSlot: Long? = null): List<InflationRewardsInfo?> =
    fetcher.call("getInflationReward",
      mutableListOf<Any?>().apply {
        // The address array is always the first positional slot, empty when none are given.
        add(addresses ?: emptyList<Address>())
        // The config object is always sent, even when epoch and minContextSlot are both null,
        // because commitment is always put.
        addObject {
          putCommitmentParam()
          putParam("epoch", epoch)
          putMinContextSlotParam(minContextSlot)
        }
      },
      object : TypeReference<List<InflationRewardsInfo?>>() {})

  /**
   * Returns the largest accounts, optionally filtered.
   * @param filter Optional filter applied to the accounts.
   * @return The largest accounts.
   */
  suspend fun getLargestAccounts(filter: LargestAccountFilter? = null,
                         ): List<LargestAccountInfo> =
    fetcher.call("getLargestAccounts",
      mutableListOf<Any?>().apply {
        addObject {
          putCommitmentParam()
          // Only the filter's value is sent; a null filter passes null here.
          putParam("filter", filter?.value)
        }
      },
      object : TypeReference<APIContextResponse<List<LargestAccountInfo>>>() {}).value

    /**
     * Returns the latest blockhash.
     *
     * The node will query its most recently bank for the blockhash unless a more finalized
     * commitment is specified or minContextSlot is provided and a bank with that slot exists.
     *
     * @param minContextSlot The minimum slot that the request can be evaluated at
     * @return the latest blockhash and the last block height at which it is valid
     */
    public suspend fun getLatestBlockHash(minContextSlot: Long? = null): BlockHashInfo {
        val params = buildList {
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        val response = fetcher.call("getLatestBlockhash", params, jacksonTypeRef<APIContextResponse<BlockHashInfoRaw>>())
        // The timestamp is local time when the response arrived, not chain time, paired with the
        // context slot.
        return BlockHashInfo(
            ChainTimestamp(response.context.slot, Instant.now()),
            response.value.blockHash,
            response.value.lastValidBlockHeight
        )
    }

    /**
     * Returns the leader schedule for the given epoch slot, or for the current
     * epoch if not specified.
     *
     * @param epochSlot The epoch slot for which to obtain the schedule (optional)
     * @param identity An address of the leader (optional)
     * @return A map of node identity address keys to an array of the slots in which they are
     *         leaders in the epoch provided, or current epoch if not specified; null when the
     *         epoch has no schedule
     */
    public suspend fun getLeaderSchedule(
        epochSlot: BigDecimal? = null,
        identity: Address? = null
    ): Map<Address, List<Long>>? {
        val params = buildList {
            addNullable(epochSlot)
            addObject {
                putCommitmentParam()
                putParam("identity", identity)
            }
        }
        return fetcher.call("getLeaderSchedule", params, jacksonTypeRef<Map<Address, List<Long>>?>())
    }

    /**
     * Get the max slot seen from retransmit stage.
     *
     * @return the max slot seen from retransmit stage
     */
    public suspend fun getMaxRetransmitSlot(): BigDecimal {
        return fetcher.call("getMaxRetransmitSlot", null, jacksonTypeRef<BigDecimal>())
    }

    /**
     * Get the max slot seen from raw shred insertion.
     *
     * @return the max slot seen from raw shred insertion
     */
    public suspend fun getMaxShredInsertSlot(): BigDecimal {
        return fetcher.call("getMaxShredInsertSlot", null, jacksonTypeRef())
    }

    /**
     * Returns minimum balance required to make an account rent exempt.
     *
     * @param dataSize The account data length
     * @return minimum lamports required in the account
     */
    public suspend fun getMinimumBalanceForRentExemption(dataSize: Long): Long {
        val params = buildList {
            add(dataSize)
            addObject {
                putCommitmentParam()
            }
        }
        val number = fetcher.call("getMinimumBalanceForRentExemption", params, jacksonTypeRef<Number>())
        // Any fractional part is truncated by toLong.
        return number.toLong()
    }

    /**
     * Returns the account information for a list of addresses.
     *
     * @param addresses Accounts addresses to query
     * @param dataSlice Limit the returned account data using the provided offset and length fields
     * @param concurrency Number of request coroutines to use to request data
     * @return a map of addresses and their corresponding account information
     */
    public suspend fun getMultipleAccountsInfo(
        addresses: List<Address>,
        dataSlice: DataSlice? = null,
        concurrency: Int = DEFAULT_FETCH_MULTIPLE_ACCOUNTS_CONCURRENCY) : Map<Address, AccountInfo> {
        val staticParams: List<Any?> = buildList {
            addObject {
                putDataSliceParam(dataSlice)
                putCommitmentParam()
                putEncodingParam(enableCompression)
            }
        }
        // Checked before any request is sent. Zero would make the chunk-size division fail, so it
        // is rejected here with an IllegalArgumentException.
        require(concurrency > 0) { "Parameter concurrency must be positive" }
        // Requests carry at most 100 addresses each and run in parallel workers; accounts not found
        // are absent from the map.
        val results = coroutineScope {
            multipleAccountsInfoResults(addresses, concurrency, staticParams, this@RPC)
        }.flatten()
        // Duplicate addresses collapse to a single key, and the last chunk's entry wins.
        return results.toMap()
    }

    /**
     * Retrieves the [Account]s at the given `addresses` and their associated [T] content; each
     * account's content is decoded from its encoded [Account.data] using [contentCodec].
     */
    suspend fun <T> getMultipleAccounts(
        addresses: List<Address>, contentCodec: BinaryCodec<T>, concurrency: Int = DEFAULT_FETCH_MULTIPLE_ACCOUNTS_CONCURRENCY,
    ): Map<Address, Account<T>> {
        return getMultipleAccountsInfo(addresses, null, concurrency)
            .mapValues { (_, it) -> it.decode(contentCodec) }
    }

    /**
     * Unlike the BinaryCodec overload, accountCodec decodes the whole account, so each map value
     * is T itself rather than an Account wrapping it.
     */
    suspend fun <T> getMultipleAccounts(
        addresses: List<Address>, accountCodec: AccountDecoder<T>, concurrency: Int = DEFAULT_FETCH_MULTIPLE_ACCOUNTS_CONCURRENCY,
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
        val params = buildList<Any?> {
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
        val params = buildList<Any?> {
            addIfPresent(sampleSize)
        }
        return fetcher.call<List<PerformanceSample>>(
            "getRecentPerformanceSamples", params
        )
    }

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
            buildList<Any?> {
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
        fetcher.call<APIContextResponse<Number>>(
            method = "getStakeMinimumDelegation",
            params = buildList<Any?> {
                addObject {
                    putCommitmentParam()
                }
            },
        ).value.toLong()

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
                            buildList<Any?> {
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
                buildList<Any?> {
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
     * Returns all SPL Token accounts (of the specified program) that have `delegate` as their
     * delegated authority.
     *
     * @param delegate the base-58 encoded account that delegate authority was assigned to.
     * @param mint the base-58 encoded mint account associated with the token account.
     * @param programID the base-58 encoded program_id of the token program.
     * @param dataSlice slice to retrieve.
     * @param minContextSlot the minimum slot that the request can be evaluated at.
     */
    suspend fun getTokenAccountsByDelegate(
        delegate: Address,
        mint: Address?,
        programID: Address,
        dataSlice: DataSlice? = null,
        minContextSlot: Long? = null
    ): List<AccountInfo> {
        // Parameters are positional: the account, then the filter object, then the config object.
        // Reordering them changes which value the server reads as what.
        val params = buildList {
            add(delegate)
            // The node takes one filter: the mint when given, else the token program.
            addObject {
                if (mint != null) put("mint", mint) else put("programId", programID)
            }
            addObject {
                putCommitmentParam()
                putEncodingParam(enableCompression)
                putMinContextSlotParam(minContextSlot)
                putDataSliceParam(dataSlice)
            }
        }
        // The response wraps the account list in a context holding the slot the node evaluated at.
        val rawResult = fetcher.call<APIContextResponse<List<AccountHeader>>>("getTokenAccountsByDelegate", params)
        // A single slot stamps every returned account, so all results describe the same chain
        // state. An empty list yields an empty result.
        val timestamp = ChainTimestamp(rawResult.context.slot)
        return rawResult.value.map { kv -> kv.account.decode(kv.publicKey, timestamp) }
    }

    /**
     * Returns all SPL Token accounts by token owner.
     *
     * @param owner the base-58 encoded public key of the account owner to query.
     * @param target map with only 1 element. Either key `mint` or `programId`,
     *   and value the associated `Address`.
     * @param dataSlice slice to retrieve.
     * @param minContextSlot the minimum slot that the request can be evaluated at.
     */
    internal suspend fun getTokenAccountsByOwner(
        owner: Address,
        target: Map<String, Any>,
        dataSlice: DataSlice?,
        minContextSlot: Long?
    ): List<UnifiedTokenAccount> {
        val params = buildList {
            add(owner)
            // Sent as the filter object unchanged. The public wrappers always build it with
            // exactly one key, either mint or programId.
            add(target)
            addObject {
                putCommitmentParam()
                putEncodingParam(enableCompression)
                putMinContextSlotParam(minContextSlot)
                putDataSliceParam(dataSlice)
            }
        }
        val rawResult = fetcher.call<APIContextResponse<List<AccountHeader>>>("getTokenAccountsByOwner", params)
        // The local clock is read once, after the response arrives, and shared by every account in
        // the batch.
        val timestamp = ChainTimestamp(rawResult.context.slot, Instant.now())
        return rawResult.value.map { kv ->
            val decoded = kv.account.decode(kv.publicKey, timestamp)
            // Each account is decoded first as generic account data, then as a token account.
            decodeTokenAccount(decoded)
        }
    }

    /**
     * Returns all SPL Token accounts by token owner and Mint.
     *
     * @param owner the base-58 encoded public key of the account owner to query.
     * @param mint restrict results to token accounts with their associated Mint (public key,
     *   base-58 encoded).
     * @param dataSlice slice to retrieve.
     * @param minContextSlot the minimum slot that the request can be evaluated at.
     */
    suspend fun getTokenBalancesByOwnerAndMint(
        owner: Address, mint: Address, dataSlice: DataSlice? = null, minContextSlot: Long? = null
    ): List<UnifiedTokenAccount> = getTokenAccountsByOwner(owner, mapOf("mint" to mint), dataSlice, minContextSlot)

    /**
     * Returns all SPL Token accounts by token owner and Program ID.
     *
     * @param owner the base-58 encoded public key of the account owner to query.
     * @param programID restrict results to token accounts with with this base-58 encoded
     *   program_id of the token program.
     * @param dataSlice slice to retrieve.
     * @param minContextSlot the minimum slot that the request can be evaluated at.
     */
    suspend fun getTokenBalancesByOwnerAndProgramID(
        owner: Address, programID: Address, dataSlice: DataSlice? = null, minContextSlot: Long? = null
    ): List<UnifiedTokenAccount> =
        getTokenAccountsByOwner(owner, mapOf("programId" to programID), dataSlice, minContextSlot)

    /**
     * Returns the largest token accounts of the given mint.
     *
     * @param mint the base-58 encoded public key of the mint address.
     */
    suspend fun getTokenLargestAccounts(mint: Address): List<LargestTokenAccountInfo> {
        val params = buildList {
            add(mint)
            // Only commitment is sent: this method returns amounts rather than account data, so
            // there is no encoding or slice.
            addObject {
                putCommitmentParam()
            }
        }
        val rawResult =
            fetcher.call<APIContextResponse<List<LargestTokenAccountInfoRaw>>>("getTokenLargestAccounts", params)
        val timestamp = ChainTimestamp(rawResult.context.slot)
        return rawResult.value.map {
            LargestTokenAccountInfo(
                timestamp, it.address, it.amount, it.decimals, it.uiAmount, it.uiAmountString
            )
        }
    }

    /**
     * Fetches the token supply of an SPL Token mint, returning a total balance with decimals
     */
    public suspend fun getTokenSupply(mint: Address): SimpleTokenBalance {
        val params = buildList {
            add(mint)
            addObject {
                putCommitmentParam()
            }
        }
        // The context slot is when the node read the supply.
        val response = fetcher.call<APIContextResponse<SimpleTokenBalanceRaw>>("getTokenSupply", params)
        return SimpleTokenBalance(
            timestamp = ChainTimestamp(response.context.slot),
            amount = response.value.amount,
            decimals = response.value.decimals,
            uiAmount = response.value.uiAmount,
            uiAmountString = response.value.uiAmountString
        )
    }

    /**
     * Fetches details of a transaction, or null if the node does not return it
     */
    public suspend fun getTransaction(
        id: Signature,
        parser: TransactionParser = TransactionParser.DEFAULT_PARSER,
    ): ExecutedTransaction? {
        // Checked before any request is sent, so a node never sees "processed" here; the Solana
        // getTransaction method does not accept that commitment level.
        require(commitment != Commitment.PROCESSED) { "Transaction fetch does not support commitment \"processed\"" }
        val params = buildList {
            add(id)
            addObject {
                putEncodingParam(false)
                putCommitmentParam()
                // Without this, the node returns an error for version 0 transactions instead of
                // their details; legacy and version 0 transactions are both accepted.
                put("maxSupportedTransactionVersion", 0)
            }
        }
        val response = fetcher.call<ExecutedTransactionRaw?>("getTransaction", params)
        return response?.let {
            // The timestamp pairs the response slot with the local clock at fetch time, not the
            // block time.
            ExecutedTransaction.decode(
                response,
                ChainTimestamp(response.slot, Instant.now()),
                parser,
                addressTableAccountRepository
            )
        }
    }

    public suspend fun getTransactionCount(minContextSlot: Long? = null): Long {
        val params = buildList {
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        // The result is read as any Number and widened, so a Long comes back whichever numeric
        // type the decoder picks.
        return fetcher.call<Number>("getTransactionCount", params).toLong()
    }

    public suspend fun getVersion(): NodeVersionInfo {
        // getVersion takes no parameters.
        return fetcher.call("getVersion", null)
    }

    /**
     * Returns the account info and associated stake for all voting accounts in the current bank.
     * @param votePublicKey Optional param to filter by vote account
     * @param keepUnstakedDelinquents Do not filter out delinquent validators with no stake
     * @param delinquentSlotDistance Specify the number of slots behind the tip that a validator
     * must fall to be considered delinquent.
     */
    suspend fun getVoteAccounts(
        votePublicKey: Address? = null,
        keepUnstakedDelinquents: Boolean? = null,
        delinquentSlotDistance: Long? = null,
    ): VoteAccountsInfo {
        val params = buildList {
            addObject {
                putCommitmentParam()
                putParam("votePubkey", votePublicKey)
                putParam("keepUnstakedDelinquents", keepUnstakedDelinquents)
                putParam("delinquentSlotDistance", delinquentSlotDistance)
            }
        }
        // The anonymous TypeReference keeps the generic result type for Jackson at runtime; the
        // raw response is then mapped to the public model.
        val response: VoteAccountsInfoRaw = fetcher.call(
            "getVoteAccounts",
            params,
            object : TypeReference<VoteAccountsInfoRaw>() {},
        )
        return response.toModel()
    }

    /** Returns whether a blockhash is still valid. */
    suspend fun isBlockHashValid(blockHash: BlockHash, minContextSlot: Long? = null): Boolean {
        // The block hash must precede the config object; the RPC reads parameters by position.
        val params = buildList {
            add(blockHash)
            addObject {
                putCommitmentParam()
                putMinContextSlotParam(minContextSlot)
            }
        }
        return fetcher.call("isBlockhashValid", params, object : TypeReference<APIContextResponse<Boolean>>() {}).value
    }

    /** Returns the lowest slot that the node has information about in its ledger. */
    suspend fun minimumLedgerSlot(): Long =
        fetcher.call("minimumLedgerSlot", null, object : TypeReference<Long>() {})

    /** Requests an airdrop. */
    suspend fun requestAirdrop(receiver: Address, amount: Long): Signature {
        // The order receiver, amount, then config is fixed by position.
        val params = buildList {
            add(receiver)
            add(amount)
            addObject {
                putCommitmentParam()
            }
        }
        return fetcher.call("requestAirdrop", params, object : TypeReference<Signature>() {})
    }

    /** Submit a transaction to the Solana validator. */
    suspend fun sendTransaction(
        transaction: Transaction,
        skipPreflightCheck: Boolean?,
        preFlightCheckCommitment: Commitment?,
        maxRetries: Int?,
        minContextSlot: Long?,
    ): Signature {
        // A transaction with no instructions is rejected here, before any encoding or network call
        // is made.
        if (transaction.bundle.instructions.isEmpty()) {
            throw MalformedTransactionException(transaction)
        }
        // The transaction travels as Base64 text inside the JSON parameter list, so the encoding
        // named in the config object must match it.
        val encodedTransaction = Base64.getEncoder().encodeToString(transaction.encode())
        // Parameters are positional: the encoded transaction must come first and the config object
        // last.
        val params = buildList {
            add(encodedTransaction)
            addObject {
                putEncodingParam(false)
                putParam("skipPreflight", skipPreflightCheck)
                // A null or UNSPECIFIED commitment leaves the key out.
                putParam("preflightCommitment", preFlightCheckCommitment?.takeIf { it != Commitment.UNSPECIFIED }?.value)
                putParam("maxRetries", maxRetries)
                putMinContextSlotParam(minContextSlot)
            }
        }
        return fetcher.call("sendTransaction", params, object : TypeReference<Signature>() {})
    }

    /**
     * Build a transaction and send it to the Solana network.
     *
     * This function will send a transaction to the network and return the signature of the transaction. The transaction
     * will be signed by the signers of the built bundle and the [additionalSigners] prior to sending. If the bundle has
     * no durable nonce, the latest block hash is used.
     *
     * @param skipPreflightCheck Whether to skip any preflight transaction checks by the node.
     * @param preFlightCheckCommitment The desired commitment state at which the preflight check will be performed.
     * Defaults to the commitment of this RPC.
     * @param maxRetries The maximum number of times a node can retry transaction send after it has been accepted.
     * @param minContextSlot The minimum slot used when fetching the latest block hash and sending the transaction
     * @param additionalSigners Signers added to those of the built bundle
     * @param builder The builder lambda to instruct RPC with
     * @return A [Pair] containing the transaction [Signature] and the results of the lambda builder {[PreparedInstructionBundle]}
     */
    suspend fun buildAndSendTransaction(
        skipPreflightCheck: Boolean? = null,
        preFlightCheckCommitment: Commitment? = commitment,
        maxRetries: Int? = DEFAULT_SEND_TRANSACTION_TRIES,
        minContextSlot: Long? = null,
        additionalSigners: List<Signer> = listOf(),
        builder: suspend InstructionBundleBuilder.() -> Unit,
    ): Pair<Signature, PreparedInstructionBundle> {
        // If the builder throws, nothing is sent and no block hash is fetched.
        val bundle = InstructionBundleBuilder.bundleInstructions { builder() }
        // The bundle's own signers come first, followed by additionalSigners in their given order.
        val allSigners = bundle.signers + additionalSigners
        // A durable nonce, when the bundle has one, replaces the recent block hash, so the network
        // fetch is skipped. Otherwise minContextSlot also bounds the block hash lookup.
        val blockhash =  bundle.durableNonce ?: getLatestBlockHash(minContextSlot).blockHash
        // The block hash is part of the signed message, so signing can only happen once it is
        // chosen.
        val tx = Transaction.sign(allSigners, bundle.bundle, blockhash)
        // This returns once the node accepts the send and does not wait for confirmation. A null
        // preflight commitment is passed through as given, not replaced by this RPC's commitment.
        val sig = sendTransaction(
            tx,
            skipPreflightCheck,
            preFlightCheckCommitment,
            maxRetries,
            minContextSlot,
        )

        return Pair(sig, bundle)
    }

    /**
     * Send a transaction to the network and poll for its status at intervals until an error is
     * encountered or the desired commitment level has been achieved.
     *
     * @param transaction - Transaction to be executed
     * @param pollingInterval - Polling interval. default: 1 second
     * @param timeout - Specify a max time to wait to get a response. default: 30 seconds.
     *   Additionally, a transaction can fail with an error message and if not, the response will be
     *   returned after the commitment status of the transaction has been reached (controlled via
     *   [commitment]); otherwise the wait times out with an exception
     * @param onCompletionCallbacks - Callbacks to be executed once the transaction fails with an
     *   error or reaches the desired commitment status.
     * @param onProgressCallbacks - Callbacks to be executed after each poll of transaction status.
     *   Callbacks are passed the latest tracked status of the transaction
     * @return `SignatureStatus` if the transaction was confirmed or throws
     */
    suspend fun executeTransaction(
            transaction: Transaction,
            pollingInterval: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL,
            timeout: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT,
            onCompletionCallbacks: List<suspend (SignatureStatus?) -> Unit> = listOf(),
            onProgressCallbacks: List<suspend (SignatureStatus?) -> Unit> = listOf(),
            skipPreflightCheck: Boolean? = null,
            preFlightCheckCommitment: Commitment? = commitment,
            maxRetries: Int? = DEFAULT_SEND_TRANSACTION_TRIES,
            minContextSlot: Long? = null,
    ): SignatureStatus? {
        // If sending fails, this throws before any polling or callback runs.
        val transactionID =
                sendTransaction(
                        transaction,
                        skipPreflightCheck,
                        preFlightCheckCommitment,
                        maxRetries,
                        minContextSlot
                )

        val response: SignatureStatus? =
                withTimeout(timeout.toMillis()) {
                    var resultStatus: SignatureStatus? = null
                    do {
                        val status = getSignatureStatus(transactionID)

                        // Progress callbacks also see null while the node does not know the
                        // signature yet. A failing callback is logged and skipped so polling
                        // carries on.
                        for (cb in onProgressCallbacks) {
                            try {
                                cb(status)
                            } catch (e: Throwable) {
                                logger.warn(
                                        "Progress callback execution failed for tx $transactionID",
                                        e,
                                )
                            }
                        }

                        if (status != null) {
                            val error: JsonNode? = status.error
                            // A level at or past [commitment] ends the loop; UNSPECIFIED waits for
                            // the node's default, finalized. An error node that is JSON null counts
                            // as no error.
                            if ((error != null && !error.isNull) ||
                                            (status.confirmationStatus.toCommitment() >=
                                                    commitment.takeIf { it != Commitment.UNSPECIFIED }
                                                    ?: Commitment.FINALIZED)
                            ) {
                                resultStatus = status
                                break
                            }
                        }
                        // delay suspends cancellably, so the timeout can end the wait between
                        // polls.
                        delay(pollingInterval.toMillis())
                    } while (true)
                    resultStatus
                }

        // This is reached only after the loop broke with a status, so response is never null here.
        // Completion callbacks run once each, and a failing callback only logs.
        for (cb in onCompletionCallbacks) {
            try {
                cb(response)
            } catch (e: Throwable) {
                logger.warn("Completion callback execution failed for tx $transactionID", e)
            }
        }

        return response
    }

    /**
     * Preflight runs at the client's own commitment unless the caller overrides it.
     */
    suspend fun buildAndExecuteTransaction(
        pollingInterval: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_INTERVAL,
        timeout: Duration = DEFAULT_TRANSACTION_EXECUTION_POLL_TIMEOUT,
        skipPreflightCheck: Boolean? = null,
        preFlightCheckCommitment: Commitment? = commitment,
        maxRetries: Int? = DEFAULT_SEND_TRANSACTION_TRIES,
        minContextSlot: Long? = null,
        additionalSigners: List<Signer> = emptyList(),
        builder: suspend InstructionBundleBuilder.() -> Unit,
    ): SignatureStatus = InstructionBundleBuilder.bundleInstructions { builder() }.let { bundle ->
        val allSigners = bundle.signers + additionalSigners
        // A durable nonce takes priority, and the latest-blockhash RPC call is made only when the
        // bundle has none.
        executeTransaction(
            transaction =
                Transaction.sign(
                    signers = allSigners,
                    bundle = bundle.bundle,
                    // if the bundle has a nonce instruction pull the nonce out as the blockhash to use
                    blockHash = bundle.durableNonce ?: (getLatestBlockHash(minContextSlot).blockHash),
                ),
            pollingInterval = pollingInterval,
            timeout = timeout,
            skipPreflightCheck = skipPreflightCheck,
            preFlightCheckCommitment = preFlightCheckCommitment,
            maxRetries = maxRetries,
            // The bundle's callbacks take a status, so a poll that found none is not passed on.
            onProgressCallbacks = bundle.onProgress.map { callback -> { status -> status?.let { callback(it) } } },
            onCompletionCallbacks = bundle.onCompletion.map { callback -> { status -> status?.let { callback(it) } } },
        ) as SignatureStatus
    }

    suspend fun simulateNonSignedTransaction(
        bundle: ProgramInstructionBundle,
        accounts: List<Address> = emptyList(),
        minContextSlot: Long? = null,
    ): TransactionSimulationResult? {
        // An unsigned bundle has no signatures to check, so verification is off and the node
        // substitutes a current blockhash; Solana's simulateTransaction rejects sigVerify and
        // replaceRecentBlockhash both set to true.
        val encoded = Base64.getEncoder().encodeToString(encodeNonSignedTransaction(bundle))
        return doSimulateTransaction(
            body = encoded,
            sigVerify = false,
            replaceRecentBlockHash = true,
            accounts = accounts,
            minContextSlot = minContextSlot,
        )
    }

    suspend fun simulateSignedTransaction(
        transaction: Transaction,
        accounts: List<Address> = emptyList(),
        minContextSlot: Long? = null,
    ): TransactionSimulationResult? {
        // Replacing the blockhash would invalidate the signatures, so a signed transaction keeps
        // its own and is verified instead.
        val encoded = Base64.getEncoder().encodeToString(transaction.encode())
        return doSimulateTransaction(
            body = encoded,
            sigVerify = true,
            replaceRecentBlockHash = false,
            accounts = accounts,
            minContextSlot = minContextSlot,
        )
    }

    /**
     * Builds wire bytes for a transaction with no real signatures or blockhash, for use where
     * those are not checked or get replaced.
     */
    private fun encodeNonSignedTransaction(bundle: ProgramInstructionBundle): ByteArray {
        val message = Transaction.encodeMessage(
            instructionsBundle = bundle,
            blockHash = BlockHash.ZERO,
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
            accountAddresses = accounts,
            timestamp = timestamp,
        )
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

    internal data class AccountHeader(
        @JsonProperty("pubkey")
        val publicKey: Address,
        val account: AccountInfoRaw,
    )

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
