/*
 * Holds a lookup table's address with two lists of indexes into it, one for writable and one for
 * read-only accounts. The companion is the class's binary codec and reads and writes the address
 * followed by each index list as a compact byte array.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactByteArrayCodec
import io.norvero.blockchain.solana.core.Address

data class AddressTableAccount(
    val address: Address,
    val writableIndexes: List<Int>,
    val readOnlyIndexes: List<Int>
) : BinaryCodec<AddressTableAccount> by Companion {
    companion object : BinaryCodec<AddressTableAccount> {

        override fun readFrom(reader: BinaryReader): AddressTableAccount {
            val address = reader.readValue(Address)
            val writableIndexesDecoded = reader.readValue(CompactByteArrayCodec)
            val readOnlyIndexesDecoded = reader.readValue(CompactByteArrayCodec)

            // Each index is one byte on the wire, and toUByte keeps it in 0..255, so byte -1 reads
            // back as 255.
            val writableIndexes = writableIndexesDecoded.map { signedByte -> signedByte.toUByte().toInt() }
            val readOnlyIndexes = readOnlyIndexesDecoded.map { signedByte -> signedByte.toUByte().toInt() }

            return AddressTableAccount(
                address = address,
                writableIndexes = writableIndexes,
                readOnlyIndexes = readOnlyIndexes
            )
        }

        override fun writeTo(writer: BinaryWriter, value: AddressTableAccount) {
            writer.writeValue(value.address)
            // toByte keeps the low 8 bits, so index 256 is written as 0 and indexes above 255 do
            // not round-trip.
            writer.writeValue(value.writableIndexes.map { it.toByte() }.toByteArray(), CompactByteArrayCodec)
            writer.writeValue(value.readOnlyIndexes.map { it.toByte() }.toByteArray(), CompactByteArrayCodec)
        }
    }
}
