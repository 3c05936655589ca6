/*
 * Account reference preset as signer, writable, not fee payer, with internal source.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

class SignerWritable: InstructionAccountReference {
    constructor(address: Address) : super(
        address = address,
        isSigner = true,
        isWritable = true,
        isFeePayer = false,
        source = ReferenceSource.Internal,
    )

    /**
     * Copies only the address, so the other's flags and source are replaced by these presets.
     */
    constructor(instructionAccountReference: InstructionAccountReference) : this(instructionAccountReference.address)
}
