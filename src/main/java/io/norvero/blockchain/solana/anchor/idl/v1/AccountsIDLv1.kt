package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * A named group of accounts; entries may themselves be groups.
 */
data class AccountsIDLv1(
    val name: String,
    val accounts: List<AccountItemIDLv1>,
) : AccountItemIDLv1
