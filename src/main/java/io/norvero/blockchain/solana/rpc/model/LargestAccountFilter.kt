/*
 * Filter choices for the largest-accounts query, each carrying its wire string.
 */
package io.norvero.blockchain.solana.rpc.model

enum class LargestAccountFilter(val value: String) {
    CIRCULATING("circulating"),
    NON_CIRCULATING("nonCirculating")

}
