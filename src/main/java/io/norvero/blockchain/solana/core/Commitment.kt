package io.norvero.blockchain.solana.core

/**
 * The commitment level of a request; [value] is its wire name. UNSPECIFIED leaves the key out, so
 * the node applies its own default.
 */
enum class Commitment(val value: String) {
    /**
     * Levels run from least to most settled, finalized being the strongest.
     */
    PROCESSED("processed"),
    CONFIRMED("confirmed"),
    FINALIZED("finalized"),
    UNSPECIFIED("unspecified"),
}
