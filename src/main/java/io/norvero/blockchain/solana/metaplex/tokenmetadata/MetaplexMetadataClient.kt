/*
 * Looks up Metaplex token metadata by deriving each mint's metadata account address from the seeds
 * "metadata", the program ID and the mint, then reading that account over RPC. The single-mint
 * path logs any exception and returns null. The batch path fetches all derived addresses in one
 * call, decodes each one, drops the accounts that fail, and keys the results by the mint stored in
 * the decoded metadata.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.metaplex.tokenmetadata.model.TokenMetadata
import io.norvero.blockchain.solana.metaplex.tokenmetadata.program.TokenMetadataProgram
import io.norvero.blockchain.solana.rpc.RPC
import org.slf4j.LoggerFactory

class MetaplexMetadataClient(private val rpc: RPC) {

    private val logger = LoggerFactory.getLogger(this::class.java)

    suspend fun getMetadataForMint(mint: Address): TokenMetadata? {
        try {
            val seeds = listOf("metadata".toByteArray(),
                    TokenMetadataProgram.programID.toByteArray(),
                    mint.toByteArray())

            // This is the same derivation used in the batch path, so both paths resolve identical
            // account addresses.
            val pda = ProgramDerivedAddress.findProgramAddress(seeds, TokenMetadataProgram.programID)

            return rpc.getAccount(pda.address, TokenMetadata)

        } catch (err: Exception) {
            logger.warn("Failed to get token metadata for $mint", err)
        }

        return null
    }

    suspend fun getMetadataForMints(mints: List<Address>): Map<Address, TokenMetadata> {

        val addresses = mints.map { mint ->
            val seeds = listOf("metadata".toByteArray(),
                TokenMetadataProgram.programID.toByteArray(),
                mint.toByteArray())

            val pda = ProgramDerivedAddress.findProgramAddress(seeds, TokenMetadataProgram.programID)

            pda.address
        }

        // After `filterValues` removes nulls, every value is a `TokenMetadata`, but the declared
        // type is still nullable, so the cast only narrows it.
        @Suppress("UNCHECKED_CAST")
        val metadatas = rpc.getMultipleAccountsInfo(addresses)
            .mapValues { (_, account) ->
                runCatching {
                    TokenMetadata.decodeAccount(account)
                }.getOrElse {
                    logger.warn("Failed to get token metadata for ${account.address}", it)
                    null
                }
            }.filterValues {
                it != null
            } as Map<Address, TokenMetadata>

        // Keys are the decoded `mint`, not the derived address, so callers can look up by the
        // mints they passed in. Mints whose account was missing or failed to decode are absent
        // from the map.
        return metadatas.values.associateBy {
            it.mint
        }
    }
}
