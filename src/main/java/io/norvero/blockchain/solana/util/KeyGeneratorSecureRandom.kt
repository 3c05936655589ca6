/*
 * Creates each key pair from a fresh 64-byte seed drawn from the NativePRNGNonBlocking
 * SecureRandom. Construction throws NoSuchAlgorithmException on platforms without that algorithm.
 */
package io.norvero.blockchain.solana.util

import io.norvero.blockchain.solana.vendor.TweetNaclFast
import java.security.SecureRandom

class KeyGeneratorSecureRandom : KeyGenerator {
    private val secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking")
    override fun generateKeyPair(): TweetNaclFast.Signature.KeyPair {
        val seed = ByteArray(64)
        secureRandom.nextBytes(seed)
        return TweetNaclFast.Signature.keyPair_fromSeed(seed)
    }
}
