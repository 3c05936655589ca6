/*
 * Locates and reads an Anchor program's IDL account and fetches partial account data. The IDL
 * address is derived from the program ID; getRawIDL parses the fetched bytes as an
 * AnchorIDLAccount, zlib-decompresses its data and returns it as a string.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.AnchorIDLAccount
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.util.decompressZlib

class AnchorFetcher(
    val rpc: RPC
) {
    suspend fun fetchIDLAccount(programID: Address): AccountInfo {
        // The program-derived address found with no seeds is the base key passed to
        // createWithSeed.
        val programDerivedAddress = ProgramDerivedAddress.findProgramAddress(emptyList(), programID).address
        val address = ProgramDerivedAddress.createWithSeed(programDerivedAddress, "anchor:idl", programID)
        return rpc.getAccountInfo(address)
    }

    fun getRawIDL(account: AccountInfo): String {
        val reader = BinaryReader(account.data)
        val rawIDLData: AnchorIDLAccount = reader.readValue(AnchorIDLAccount)
        val idlData = decompressZlib(rawIDLData.data)
        return String(idlData)
    }
}

suspend fun fetchAccountSlice(
    rpc: RPC,
    address: Address,
    offset: Int,
    length: Int
): ByteArray {
    // The RPC returns only this byte range, so index zero of the result is account byte offset.
    val slice = DataSlice(offset.toLong(), length.toLong())
    val account = rpc.getAccountInfo(address, slice)
    return account.data
}
