/*
 * Pairs a lookup table entry with a list of addresses.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

data class AddressTableIndex(
    val table: AddressTableAccount,
    val references: List<Address>
)
