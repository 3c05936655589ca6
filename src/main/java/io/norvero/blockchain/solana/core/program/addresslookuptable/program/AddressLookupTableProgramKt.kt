@file:JvmName("AddressLookupTableProgramKt")

package io.norvero.blockchain.solana.core.program.addresslookuptable.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Each access makes a new program wrapper over the same builder, so instructions from separate
 * accesses go into one bundle.
 */
val InstructionBundleBuilder.addressLookupTable: AddressLookupTableProgram
    get() = AddressLookupTableProgram(builder = this)

/**
 * The companion object is the parser registered here.
 */
fun TransactionParserBuilder.addAddressLookupTableParser() {
    addParser(AddressLookupTableProgram)
}
