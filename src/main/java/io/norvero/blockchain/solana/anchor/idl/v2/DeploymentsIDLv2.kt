/*
 * Holds one optional string for each of mainnet, testnet, devnet and localnet.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class DeploymentsIDLv2(
    val mainnet: String?,
    val testnet: String?,
    val devnet: String?,
    val localnet: String?
)
