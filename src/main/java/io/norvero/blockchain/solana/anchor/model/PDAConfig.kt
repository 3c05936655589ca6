/*
 * Holds the ordered seeds, plus an optional program seed, used to derive an address; each seed is
 * a constant, argument path or account path.
 */
package io.norvero.blockchain.solana.anchor.model

data class PDAConfig(
    val seeds: List<Seed>,
    val program: Seed?
) {
    sealed class Seed

    data class SeedConst(val value: ByteArray) : Seed()
    data class SeedArgument(val path: String) : Seed()
    data class SeedAccount(val path: String, val account: String?) : Seed()

    /**
     * True when any seed, or the program seed, is an account path.
     */
    val isDependentOnOtherAccount: Boolean
        get() = seeds.any { it is SeedAccount } || program is SeedAccount
}
