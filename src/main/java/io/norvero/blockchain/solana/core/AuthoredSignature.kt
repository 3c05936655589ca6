/*
 * Pairs a public key with a signature and checks that they match a message using TweetNaclFast.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.vendor.TweetNaclFast

data class AuthoredSignature(
    val publicKey: Address,
    val signature: Signature
) {

    fun verify(message: ByteArray): Boolean {
        // Verification needs only the public key, so the secret key is passed as null.
        val naclSignature = TweetNaclFast.Signature(publicKey.toByteArray(), null)
        return naclSignature.detached_verify(message, signature.toByteArray())
    }

}
