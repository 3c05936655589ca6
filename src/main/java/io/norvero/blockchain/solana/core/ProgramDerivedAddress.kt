package io.norvero.blockchain.solana.core

import org.bouncycastle.math.ec.rfc8032.Ed25519
import java.security.MessageDigest

/**
 * An address derived from seeds and a program id that lies off the Ed25519 curve, so no private
 * key exists for it; [bumpNonce] is the extra seed that moved it off the curve.
 */
data class ProgramDerivedAddress(val address: Address, val bumpNonce: Byte) {
    companion object {
        private const val MAX_SEED_LENGTH = 32
        private val PDA_MARKER = "ProgramDerivedAddress".toByteArray()

        /**
         * Tries bumps from 255 down and returns the first derived address that is off the curve.
         */
        fun findProgramAddress(seeds: List<ByteArray>, programID: Address): ProgramDerivedAddress {
            // Each seed is at most 32 bytes; an empty seed list is allowed.
            require(seeds.all { it.size <= MAX_SEED_LENGTH }) { "A seed is longer than $MAX_SEED_LENGTH bytes" }
            // Highest bump first, so the same seeds and program always give the same address and
            // bump.
            for (bump in 255 downTo 0) {
                val digest = MessageDigest.getInstance("SHA-256")
                // Hash order is seeds, bump, program id, marker; any other order gives different
                // addresses.
                seeds.forEach(digest::update)
                digest.update(bump.toByte())
                digest.update(programID.toByteArray())
                digest.update(PDA_MARKER)
                val hash = digest.digest()
                // A hash that is a valid curve point could have a private key, so it is skipped.
                if (!Ed25519.validatePublicKeyPartial(hash, 0)) {
                    return ProgramDerivedAddress(Address(hash), bump.toByte())
                }
            }
            // Reached only if all 256 bumps land on the curve.
            throw IllegalStateException("No program address found for the seeds")
        }

        /**
         * The address of [base] with a text seed under the program: SHA-256 of base, seed and
         * program id.
         */
        fun createWithSeed(base: Address, seed: String, programID: Address): Address {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(base.toByteArray())
            // Kotlin's String.toByteArray encodes as UTF-8.
            digest.update(seed.toByteArray())
            digest.update(programID.toByteArray())
            return Address(digest.digest())
        }
    }
}
