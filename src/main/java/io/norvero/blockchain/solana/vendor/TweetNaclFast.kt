package io.norvero.blockchain.solana.vendor

import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Ed25519 key pairs, detached signatures and their verification. The curve work is done by
 * BouncyCastle's RFC 8032 implementation.
 */
object TweetNaclFast {
    /**
     * Signs with [mySecretKey] (seed followed by public key) and verifies against
     * [theirPublicKey]; each side only needs its own key.
     */
    class Signature(private val theirPublicKey: ByteArray?, private val mySecretKey: ByteArray?) {
        class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

        /**
         * Ed25519.sign reads only the first 32 bytes, the seed, and derives the public key itself.
         */
        fun detached(message: ByteArray): ByteArray {
            /**
             * Fails when this instance was made without a secret key.
             */
            val secretKey = requireNotNull(mySecretKey) { "No secret key to sign with" }
            val signature = ByteArray(SIGNATURE_LENGTH)
            Ed25519.sign(secretKey, 0, message, 0, message.size, signature, 0)
            return signature
        }

        fun detached_verify(message: ByteArray, signature: ByteArray): Boolean {
            val publicKey = requireNotNull(theirPublicKey) { "No public key to verify with" }
            // Wrong-sized input gives false instead of an exception, the same answer as a bad
            // signature.
            if (signature.size != SIGNATURE_LENGTH || publicKey.size != PUBLIC_KEY_LENGTH) {
                return false
            }
            return Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size)
        }

        companion object {
            const val PUBLIC_KEY_LENGTH = 32
            const val SECRET_KEY_LENGTH = 64
            const val SEED_LENGTH = 32
            const val SIGNATURE_LENGTH = 64

            /**
             * The first 32 bytes of [seed] make the key pair.
             */
            fun keyPair_fromSeed(seed: ByteArray): KeyPair {
                val secretKey = ByteArray(SECRET_KEY_LENGTH)
                // Throws if seed is shorter than 32 bytes; bytes past the 32nd are ignored.
                seed.copyInto(secretKey, 0, 0, SEED_LENGTH)
                // The public key lands in the second half, giving the seed-then-public-key layout.
                Ed25519.generatePublicKey(secretKey, 0, secretKey, SEED_LENGTH)
                // The public key is a copy; the secret key array is returned as it is.
                return KeyPair(secretKey.copyOfRange(SEED_LENGTH, SECRET_KEY_LENGTH), secretKey)
            }

            /**
             * The public key is the last 32 bytes of the 64-byte secret key.
             */
            fun keyPair_fromSecretKey(secretKey: ByteArray): KeyPair {
                require(secretKey.size == SECRET_KEY_LENGTH) { "Invalid secret key size ${secretKey.size}" }
                // Both halves are copies, so later changes to the caller's array do not reach the
                // pair.
                return KeyPair(secretKey.copyOfRange(SEED_LENGTH, SECRET_KEY_LENGTH), secretKey.copyOf())
            }
        }
    }
}
