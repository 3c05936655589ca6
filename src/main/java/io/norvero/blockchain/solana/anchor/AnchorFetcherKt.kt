@file:JvmName("AnchorFetcherKt")

package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.blockchain.solana.rpc.model.DataSlice

suspend fun fetchAccountSlice(
    rpc: RPC,
    address: Address,
    offset: Int,
    length: Int
): ByteArray {
    // Only length bytes starting at offset are requested, so the returned array holds just that
    // slice.
    val slice = DataSlice(offset.toLong(), length.toLong())
    val account = rpc.getAccountInfo(address, slice)
    return account.data
}
