/*
 * Lets a type expose its position as a slot plus an instant.
 */
package io.norvero.blockchain.solana.rpc.model

interface ChainTimestampable {
    val timestamp: ChainTimestamp
}
