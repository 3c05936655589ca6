/*
 * Implements the repository by passing each call to RPC, with AddressLookupTableAccount as the
 * decoder. Fetching, the handling of missing accounts and decoding all rest with RPC.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount
import io.norvero.blockchain.solana.rpc.RPC

class AddressTableRepositoryNetwork(private val rpc: RPC) : AddressTableAccountRepository {
    override suspend fun getAddressTable(address: Address): AddressLookupTableAccount =
        rpc.getAccount(address, AddressLookupTableAccount)

    override suspend fun getAddressTables(addresses: List<Address>): Map<Address, AddressLookupTableAccount> =
        rpc.getMultipleAccounts(addresses, AddressLookupTableAccount)
}
