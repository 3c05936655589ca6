/*
 * A KeyGenerator that hands out a fixed list of key pairs. It returns them in list order, each
 * exactly once, and throws once the list is used up.
 */
package io.norvero.blockchain.solana.util

import io.norvero.blockchain.solana.vendor.TweetNaclFast

/**
 * Implementation of [KeyGenerator] that returns provided list of keys.
 */
class KeyGeneratorFromList(keys: List<TweetNaclFast.Signature.KeyPair>) : KeyGenerator {
    /**
     * ArrayDeque copies the list. Later changes to the caller's list do not affect which keys are
     * handed out.
     */
    private val queue = ArrayDeque(keys)

    override fun generateKeyPair(): TweetNaclFast.Signature.KeyPair {
        if (queue.isEmpty()) {
            throw Exception("No keys left")
        }
        return queue.removeFirst()
    }
}
