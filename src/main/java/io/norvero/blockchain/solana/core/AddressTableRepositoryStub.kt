/*
 * Implements the repository with both methods throwing UnsupportedOperationException. It fits only
 * where no lookup table is ever fetched, and any call fails at once instead of returning an empty
 * result.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount

object AddressTableRepositoryStub : AddressTableAccountRepository {
    override suspend fun getAddressTable(address: Address): AddressLookupTableAccount {
        throw UnsupportedOperationException("Not intended to be invoked")
    }

    override suspend fun getAddressTables(addresses: List<Address>): Map<Address, AddressLookupTableAccount> {
        throw UnsupportedOperationException("Not intended to be invoked")
    }
}
