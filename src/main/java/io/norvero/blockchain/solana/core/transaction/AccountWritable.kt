/*
 * Reference to an account that is writable but neither a signer nor the fee payer.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

class AccountWritable(
    address: Address,
    source: ReferenceSource = ReferenceSource.Internal
) : InstructionAccountReference(
    address = address,
    isSigner = false,
    isWritable = true,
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
