/*
 * Base type for address lookup table instructions: it fixes the program ID, and buildMethod starts
 * each instruction's data with the method id as a 32-bit integer, followed by whatever the
 * subclass's builder writes.
 */
package io.norvero.blockchain.solana.core.program.addresslookuptable.instruction

import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.addresslookuptable.program.AddressLookupTableProgram
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction

abstract class AddressLookupTableInstruction : ProgramInstruction, MethodWriter {
    final override val programID: Address = AddressLookupTableProgram.programID

    abstract override val method: AddressLookupTableProgram.Methods

    override fun buildMethod(builder: (BinaryWriter.() -> Unit)) =
        BinaryWriter.buildData {
            writeInt32(method.id)
            // The builder runs after the id is written, so its fields always follow the 4-byte
            // prefix in the order it writes them.
            builder(this)
        }
}
