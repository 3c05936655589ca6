/*
 * An immutable record for one token from a Jupiter token list: its address, chain ID, decimals,
 * names, an optional logo URI and extensions, and its tags.
 */
package io.norvero.blockchain.solana.jupiter

import io.norvero.blockchain.solana.core.Address

data class JupiterTokenInfoDTO(
    val address: Address,
    val chainId: Int,
    val decimals: Int,
    val name: String,
    val symbol: String,
    val logoURI: String? = null,
    val tags: List<String>,
    val extensions: Map<String, String>? = null,
) {
    /**
     * These are known tag strings that can be compared against entries in `tags`.
     */
    companion object {
        const val TAG_OLD_REGISTRY = "old-registry"
        const val TAG_SOLANA_FM = "solana-fm"
        const val TAG_COMMUNITY = "community"
        const val TAG_WORMHOLE = "wormhole"
        const val TAG_UNKNOWN = "unknown"
        const val TAG_TOKEN_2022 = "token-2022"
    }
}
