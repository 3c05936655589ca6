/*
 * Fetches address lookup table accounts by address, either one at a time or as a batch keyed by
 * address; both calls suspend.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount

interface AddressTableAccountRepository {
    suspend fun getAddressTable(address: Address): AddressLookupTableAccount

    suspend fun getAddressTables(addresses: List<Address>): Map<Address, AddressLookupTableAccount>
}
