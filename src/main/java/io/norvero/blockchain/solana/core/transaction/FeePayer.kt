/*
 * Reference to the fee-paying account, which is a writable signer with Internal source.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

class FeePayer(
    address: Address
) : InstructionAccountReference(
    address = address,
    isSigner = true,
    isWritable = true,
    isFeePayer = true,
    source = ReferenceSource.Internal
) {
    /**
     * Keeps only the address of the given reference.
     */
    constructor(
        instructionAccountReference: InstructionAccountReference
    ) : this(
        address = instructionAccountReference.address
    )
}
