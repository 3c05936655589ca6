package io.norvero.blockchain.solana.core.signer

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AuthoredSignature

/**
 * Signing suspends, so an implementation may wait on a remote or hardware signer.
 */
interface Signer {

    /**
     * Public key of the signer
     */
    val publicKey: Address

    /**
     * Signs the data and returns the signature together with
     * the signer's public key
     */
    suspend fun sign(data: ByteArray): AuthoredSignature
}
