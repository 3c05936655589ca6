package io.norvero.blockchain.solana.anchor.idl.v2

/**
 * An account (or field of an account) specified by a key path, optionally interpreted as a
 * data account of the given type.
 */
data class SeedAccountIDLv2(
    val path: String,
    val account: String?
): SeedIDLv2()
