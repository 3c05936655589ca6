package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address

/*
 * The Node's identity from the RPC `getIdentity` call.
 */
data class NodeIdentity(
    /*
     * The identity pubkey of the current node
     */
    val identity: Address
)
