/*
 * Declares one operation that supplies a TweetNaclFast signing key pair on each call.
 */
package io.norvero.blockchain.solana.util

import io.norvero.blockchain.solana.vendor.TweetNaclFast

interface KeyGenerator {
    fun generateKeyPair(): TweetNaclFast.Signature.KeyPair
}
