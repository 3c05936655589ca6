/*
 * Raw account fields as Jackson reads them. decode turns the JSON data node into bytes and the
 * owner string into an Address, then attaches the caller's address and timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.util.decodeData

internal data class AccountInfoRaw(
    val data: JsonNode,
    val executable: Boolean,
    val lamports: Lamport,
    val owner: String,
    val rentEpoch: ULong,
    val space: BinarySize
) {
    fun decode(address: Address, timestamp: ChainTimestamp) = AccountInfo(
        timestamp,
        address,
        decodeData(data),
        executable,
        lamports,
        Address(owner),
        rentEpoch,
        space
    )
}
