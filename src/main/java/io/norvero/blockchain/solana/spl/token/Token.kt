package io.norvero.blockchain.solana.spl.token

/**
 * A description of a token, based on the mint account.
 */
data class Token(
    val mint: UnifiedMint,
    val symbol: String,
    val name: String,
    val uri: String,
    val underlying: Any?,
)
