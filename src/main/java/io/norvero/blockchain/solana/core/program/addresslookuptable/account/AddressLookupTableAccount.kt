/*
 * Decodes the raw data of an address lookup table account into a typed value. The companion's
 * decodeAccount reads a fixed header from a BinaryReader in order: a 32-bit type, two 64-bit
 * slots, a start-index byte, an authority flag plus authority key, and a 16-bit padding field. It
 * then reads every remaining byte as consecutive addresses. The account's address and timestamp
 * come from the AccountInfo, not the data, and instances forward AccountDecoder calls to the
 * companion.
 */
package io.norvero.blockchain.solana.core.program.addresslookuptable.account

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable

data class AddressLookupTableAccount(
    val address: Address,
    override val timestamp: ChainTimestamp,
    val metadata: Metadata,
    val padding: Int,
    val addresses: List<Address>
) : ChainTimestampable, AccountDecoder<AddressLookupTableAccount> by Companion {
    data class Metadata(
        val type: UInt,
        val deactivationSlot: ULong,
        val lastExtendedSlot: ULong,
        val lastExtendedStartIndex: Byte,
        val authority: Address?
    )

    companion object : AccountDecoder<AddressLookupTableAccount> {
        override fun decodeAccount(account: AccountInfo): AddressLookupTableAccount {
            val reader = BinaryReader(account.data)
            val type = reader.readUInt32()
            val deactivationSlot = reader.readUInt64()
            val lastExtendedSlot = reader.readUInt64()
            val lastExtendedSlotIndex = reader.readByte()
            val authorityPresent = reader.readBoolean()
            // The authority slot is always read; the flag decides whether it is kept
            val authority = reader.readValue(Address)
            val metadata = Metadata(
                type = type,
                deactivationSlot = deactivationSlot,
                lastExtendedSlot = lastExtendedSlot,
                lastExtendedStartIndex = lastExtendedSlotIndex,
                authority = if (authorityPresent) authority else null
            )

            // The 16-bit padding is read as unsigned but kept as an Int, so it is never negative.
            val padding = reader.readUInt16()

            var remaining = reader.remainingBytesCount

            // The trailing bytes must split evenly into whole keys, or the loop below would hit a
            // partial address; with a key length of 32, 96 bytes give three addresses and 100
            // bytes throw.
            if(remaining % Address.PUBLIC_KEY_LENGTH != 0) throw Exception("Invalid state of address table account")

            val addresses = mutableListOf<Address>()
            // The count is re-read after each key, so the loop stops exactly at the end of the
            // data, and a table with no trailing bytes yields an empty list.
            while (remaining > 0) {
                val address = reader.readValue(Address)
                addresses.add(address)
                remaining = reader.remainingBytesCount
            }

            return AddressLookupTableAccount(account.address, account.timestamp, metadata, padding, addresses)
        }
    }
}
