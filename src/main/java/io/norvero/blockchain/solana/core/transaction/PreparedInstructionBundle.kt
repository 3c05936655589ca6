/*
 * Pairs an instruction bundle with its signers, an optional durable nonce and status callbacks. It
 * exposes the bundle's accounts, instructions and table references directly.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.SignatureStatus

data class PreparedInstructionBundle(
    val bundle: ProgramInstructionBundle,
    val signers: List<Signer>,
    val durableNonce: BlockHash? = null,
    val onCompletion: List<suspend (SignatureStatus) -> Unit>,
    val onProgress: List<suspend (SignatureStatus) -> Unit>
) {

    val accounts: List<InstructionAccountReference> = bundle.accounts

    val instructions: List<ProgramInstruction> = bundle.instructions

    val externalAccountReferences: List<AddressTableAccount> = bundle.externalAccountReferences

    /**
     * Recomputed on every read: the bundle's required signing keys minus the supplied signers'
     * keys, leaving keys that must be signed elsewhere.
     */
    val externalSigners: List<Address>
        get() = run {
            val required = bundle.signingPublicKeys.toSet()
            val provided = signers.map { it.publicKey }
            (required - provided.toSet()).toList()
        }
}
