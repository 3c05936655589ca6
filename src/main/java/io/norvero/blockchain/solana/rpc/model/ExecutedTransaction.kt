/*
 * Wraps one executed Solana transaction, as returned by RPC, and derives fee, fee payer, success
 * and per-owner SOL and token balance changes from its metadata. The companion's decode functions
 * check the raw encoding, decode the base64 bytes into a Transaction and convert the raw metadata
 * against it. Loaded addresses from the metadata are used when present; otherwise lookup tables
 * are resolved through the given repository. Every metadata-based value treats missing metadata as
 * empty or zero.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.core.ExecutedTransactionLogParser
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.spl.token.toRealAmount

import java.math.BigDecimal
import java.util.Base64

data class ExecutedTransaction(
    override val timestamp: ChainTimestamp,
    val transaction: Transaction,
    val blockTime: Long?,
    val meta: ExecutedTransactionMeta?,
) : ChainTimestampable {
    /**
     * The raw fee is converted to a decimal using the SOL mint's decimals; a missing meta gives
     * zero.
     */
    val fee: BigDecimal
        get() = SOLMint.toRealAmount(meta?.fee ?: 0UL)

    /**
     * first() throws if the account list is empty.
     */
    val feePayer: Address
        get() = transaction.bundle.accounts.first().address

    /**
     * Counts as success when meta or its err is absent, or when err reports isNull.
     */
    val isSuccessful: Boolean
        get() = (meta?.err == null) || meta.err.isNull

    /**
     * Returns one signed change for each account index whose address equals owner, in account
     * order. For example, pre [10, 5], post [7, 5] and accounts [A, B] with owner A give [-3].
     */
    fun getSOLBalanceChangesByOwner(owner: Address): List<BigDecimal> {
        val preBalances = meta?.preBalances ?: emptyList()
        val postBalances = meta?.postBalances ?: emptyList()

        // zip stops at the shorter list, so indexes with only one side are dropped.
        val balanceChangesRaw = preBalances.zip(postBalances)
        return balanceChangesRaw.mapIndexedNotNull { index, (pre, post) ->
           transaction
                .bundle
                .accounts[index]
                .address
                .takeIf { it == owner }
                ?.run { post.subtract(pre) }
        }
    }

    /**
     * Pairs pre and post token balances by token account address and keeps accounts that appear on
     * one side only. For example, pre {X:5, Y:2} and post {X:8, Z:1} give (X5, X8), (Y2, Y0), (Z0,
     * Z1): pre order first, then the leftover post entries in insertion order.
     */
    private fun mergePrePostBalances(
        preBalances: List<ExecutedTransactionTokenBalance>,
        postBalances: List<ExecutedTransactionTokenBalance>,
    ): List<Pair<ExecutedTransactionTokenBalance, ExecutedTransactionTokenBalance>> {
        val result = mutableListOf<Pair<ExecutedTransactionTokenBalance, ExecutedTransactionTokenBalance>>()

        // If an address appears twice in postBalances, associateBy keeps the last entry.
        val postAddressToBalance = postBalances.associateBy { it.address }.toMutableMap()

        preBalances.forEach { preBalance ->
            if (postAddressToBalance.containsKey(preBalance.address)) {
                val postTokenBalance = postAddressToBalance[preBalance.address]!!
                result.add(Pair(preBalance, postTokenBalance))
                // Removing the matched entry leaves only post balances without a pre balance for
                // the loop below.
                postAddressToBalance.remove(preBalance.address)
                return@forEach
            }

            // No matching post-token balance for this token account, meaning it was deleted
            result.add(Pair(preBalance, preBalance.copy(amount = BigDecimal.ZERO)))
        }

        postAddressToBalance.values.forEach { postTokenBalance ->
            result.add(Pair(postTokenBalance.copy(amount = BigDecimal.ZERO), postTokenBalance))
        }

        return result
    }

    /**
     * Keeps balances owned by owner or held in ownerTokenAccounts, then returns one net change per
     * distinct key. A balance going from 5 to 8 yields amount 3, and keys whose changes sum to
     * zero are dropped.
     */
    suspend fun getTokenBalanceChangesByOwner(
        owner: Address,
        ownerTokenAccounts: List<Address>,
    ): List<ExecutedTransactionTokenBalance> {
        val preBalances = meta?.preTokenBalances ?: emptyList()
        val preBalancesFiltered = preBalances.filter {
            it.owner == owner || ownerTokenAccounts.contains(it.address)
        }
        val postBalances = meta?.postTokenBalances ?: emptyList()
        val postBalancesFiltered = postBalances.filter {
            it.owner == owner || ownerTokenAccounts.contains(it.address)
        }
        val balanceChanges = mergePrePostBalances(preBalancesFiltered, postBalancesFiltered).map { (pre, post) ->
            post.copy(amount = post.amount.subtract(pre.amount))
            // The key is the pre balance with its amount zeroed, so groupBy joins entries that are
            // equal in every other field.
            Pair(pre.copy(amount = BigDecimal.ZERO), post.amount.subtract(pre.amount))
        }.groupBy(
            keySelector = { (token, _) -> token },
            valueTransform = { (_, change) -> change }
        )
        return balanceChanges.map {
                (token, changes) -> token.copy(amount = changes.sumOf { it })
        }.filter { it.amount.signum() != 0 }
    }

    fun parseLogs(parser: TransactionParser): ExecutedTransactionLogs {
        val logParser = ExecutedTransactionLogParser(parser)
        val logs = logParser.parseLogs(this)
        return ExecutedTransactionLogs(logs)
    }

    companion object {
        /**
         * rawTransaction must hold exactly two elements, the data and then its encoding, and only
         * base64 is accepted. Otherwise require throws IllegalArgumentException.
         */
        suspend fun decode(
            raw: ExecutedTransactionRaw,
            timestamp: ChainTimestamp,
            parser: TransactionParser = TransactionParser.DEFAULT_PARSER,
            addressTableAccountRepository: AddressTableAccountRepository
        ): ExecutedTransaction {
            require(raw.rawTransaction.size == 2) { "Malformed raw transaction: ${raw.rawTransaction}" }
            val (base64Data, encoding) = raw.rawTransaction
            require(encoding == "base64") { "Unsupported transaction encoding $encoding" }

            val data = Base64.getDecoder().decode(base64Data)
            val transaction = raw.meta?.loadedAddresses?.let {
                Transaction.decodeTransactionWithLoadedAddresses(data, parser, it.writable, it.readOnly)
            } ?: Transaction.decodeTransaction(data, parser, addressTableAccountRepository)

            // Metadata is converted after decoding because toModel needs the decoded transaction.
            val meta = raw.meta?.toModel(transaction, parser)
            return ExecutedTransaction(
                timestamp = timestamp,
                transaction = transaction,
                blockTime = raw.blockTime,
                meta = meta
            )
        }

        /**
         * Does the same as the other decode for a block entry, but takes blockTime from the caller
         * instead of the raw value.
         */
        suspend fun decode(
            raw: BlockRaw.BlockTransactionRaw,
            timestamp: ChainTimestamp,
            blockTime: Long?,
            parser: TransactionParser = TransactionParser.DEFAULT_PARSER,
            addressTableAccountRepository: AddressTableAccountRepository
        ): ExecutedTransaction {
            require(raw.transaction.size == 2) { "Malformed raw transaction: ${raw.transaction}" }
            val (base64Data, encoding) = raw.transaction
            require(encoding == "base64") { "Unsupported transaction encoding $encoding" }

            val data = Base64.getDecoder().decode(base64Data)

            val transaction = raw.meta?.loadedAddresses?.let {
                Transaction.decodeTransactionWithLoadedAddresses(data, parser, it.writable, it.readOnly)
            } ?: Transaction.decodeTransaction(data, parser, addressTableAccountRepository)

            val meta = raw.meta?.toModel(transaction, parser)
            return ExecutedTransaction(
                timestamp = timestamp,
                transaction = transaction,
                blockTime = blockTime,
                meta = meta
            )
        }

        /**
         * Applies the same two-element and base64 checks, then returns the lookup table account
         * addresses found in the transaction bytes.
         */
        fun getAddressTableAccounts(raw: BlockRaw.BlockTransactionRaw): List<Address> {
            require(raw.transaction.size == 2) { "Malformed raw transaction: ${raw.transaction}" }
            val (base64Data, encoding) = raw.transaction
            require(encoding == "base64") { "Unsupported transaction encoding $encoding" }

            val data = Base64.getDecoder().decode(base64Data)

            return Transaction.extractAddressTableAccounts(data)
        }
    }
}
