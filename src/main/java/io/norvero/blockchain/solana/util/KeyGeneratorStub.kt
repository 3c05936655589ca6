/*
 * A KeyGenerator that throws on every call, so it never yields a key pair.
 */
package io.norvero.blockchain.solana.util

import io.norvero.blockchain.solana.vendor.TweetNaclFast

class KeyGeneratorStub : KeyGenerator {
    override fun generateKeyPair(): TweetNaclFast.Signature.KeyPair {
        throw Exception("Not available")
    }
}
