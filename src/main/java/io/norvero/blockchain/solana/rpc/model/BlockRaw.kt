/*
 * Holds a block as Jackson reads it from an RPC response, with the JSON names "blockhash" and
 * "previousBlockhash" mapped onto camel-case properties. toModel turns it into a Block by decoding
 * each raw transaction, in order, through ExecutedTransaction.decode. Every other field is copied
 * across unchanged.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.util.decodeDataFromList

import org.slf4j.LoggerFactory

data class BlockRaw(
    val blockHeight: Long?,
    val blockTime: Long?,
    @JsonProperty("blockhash") val blockHash: BlockHash,
    @JsonProperty("previousBlockhash") val previousBlockHash: BlockHash,
    val parentSlot: Long,
    val transactions: List<BlockTransactionRaw>,
    val signatures: List<Signature>?,
    val rewards: List<BlockReward>?
) {
    /**
     * Each transaction arrives as a list of strings holding its encoded data, and meta may be
     * null.
     */
    data class BlockTransactionRaw(
        val transaction: List<String>,
        val meta: ExecutedTransactionMetaRaw?
    )

    /**
     * The caller supplies the chain timestamp, the parser and the address-table repository, and
     * each decode receives them along with this block's blockTime.
     */
    suspend fun toModel(timestamp: ChainTimestamp, parser: TransactionParser, addressTableAccountRepository: AddressTableAccountRepository): Block {
        val transactions = transactions.map { transaction ->
            try {
                ExecutedTransaction.decode(transaction, timestamp, blockTime, parser, addressTableAccountRepository)
            } catch (t: Throwable) {
                // On failure the encoded data is decoded again only to pull out the transaction ID
                // for the warning. The original throwable is then rethrown, so one bad transaction
                // fails the whole block.
                val id = Transaction.extractTransactionID(decodeDataFromList(transaction.transaction))
                logger.warn("Failed to parse transaction, id = $id")
                throw t
            }
        }

        return Block(
            blockHeight = blockHeight,
            blockTime = blockTime,
            blockHash = blockHash,
            previousBlockHash = previousBlockHash,
            parentSlot = parentSlot,
            transactions = transactions,
            signatures = signatures,
            rewards = rewards
        )
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BlockRaw::class.java)
    }
}
