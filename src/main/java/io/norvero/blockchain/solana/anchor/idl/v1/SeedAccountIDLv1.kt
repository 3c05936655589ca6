/*
 * Seed of kind account: a type, a path and an optional Address.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

import io.norvero.blockchain.solana.core.Address

data class SeedAccountIDLv1(
    val type: TypeIDLv1,
    val account: Address?,
    val path: String,
) : SeedIDLv1()
