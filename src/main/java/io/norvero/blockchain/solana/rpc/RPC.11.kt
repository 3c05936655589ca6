package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Commitment
import io.norvero.blockchain.solana.core.MalformedTransactionException
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.VoteAccountsInfo
import io.norvero.blockchain.solana.rpc.model.VoteAccountsInfoRaw
import java.util.Base64

class RPC : AutoCloseable {
    private val fetcher: Fetcher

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
        return fetcher.call("isBlockHashValid", params, object : TypeReference<Boolean>() {})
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
                // A null commitment stays null instead of failing on value.
                putParam("preflightCommitment", preFlightCheckCommitment?.value)
                putParam("maxRetries", maxRetries)
                putMinContextSlotParam(minContextSlot)
            }
        }
        return fetcher.call("sendTransaction", params, object : TypeReference<Signature>() {})
    }
}
