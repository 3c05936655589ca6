/*
 * Pairs a token with one account holding it and exposes that account's decimal-scaled balance.
 */
package io.norvero.blockchain.solana.spl.token

data class TokenBalance(val token: Token, val account: UnifiedTokenAccount) {
    val address = account.address
    val amount = token.mint.toRealAmount(account.amount)
}
