package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.APIContextResponse
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.rpc.model.LargestTokenAccountInfo
import io.norvero.blockchain.solana.rpc.model.LargestTokenAccountInfoRaw
import io.norvero.blockchain.solana.spl.token.UnifiedTokenAccount
import io.norvero.blockchain.solana.spl.token.decodeTokenAccount
import java.time.Instant

/**
 * Every call goes through fetcher, so all requests made by one instance share its transport.
 */
class RPC internal constructor(internal val fetcher: Fetcher) : AutoCloseable {
    /**
     * Always true, so every account-data request below passes the same encoding flag to
     * putEncodingParam.
     */
    private val enableCompression: Boolean = true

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
        mint: Address,
        programID: Address,
        dataSlice: DataSlice? = null,
        minContextSlot: Long? = null
    ): List<AccountInfo> {
        // Parameters are positional: the account, then the filter object, then the config object.
        // Reordering them changes which value the server reads as what.
        val params = buildList {
            add(delegate)
            addObject {
                put("mint", mint)
                put("programId", programID)
            }
            // The filter object always carries both mint and programId.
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
            decoded.decodeTokenAccount()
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

}
