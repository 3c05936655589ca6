/*
 * Names the two transaction formats handled: legacy and version zero.
 */
package io.norvero.blockchain.solana.core.transaction

enum class TransactionVersion {
    LEGACY,
    V0,
}
