package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ExecutedTransaction
import io.norvero.blockchain.solana.rpc.model.ExecutedTransactionRaw
import io.norvero.blockchain.solana.rpc.model.NodeVersionInfo
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalance
import io.norvero.blockchain.solana.rpc.model.SimpleTokenBalanceRaw
import java.time.Instant

class RPC(
    private val fetcher: Fetcher,
    private val commitment: Commitment,
    private val addressTableAccountRepository: AddressTableAccountRepository,
) : AutoCloseable {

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
}
