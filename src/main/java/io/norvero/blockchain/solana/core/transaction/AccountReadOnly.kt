/*
 * Reference to an account that is read-only, not a signer and not the fee payer.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

class AccountReadOnly(
    address: Address,
    source: ReferenceSource = ReferenceSource.Internal
) : InstructionAccountReference(
    address = address,
    isSigner = false,
    isWritable = false,
    isFeePayer = false,
    source = source
) {
    /**
     * Copies only the address, so the flags and source of the given reference are dropped.
     */
    constructor(
        instructionAccountReference: InstructionAccountReference,
        source: ReferenceSource = ReferenceSource.Internal
    ) : this(
        address = instructionAccountReference.address,
        source = source
    )
}
