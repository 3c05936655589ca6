/*
 * Seed of kind arg, described by a type and a path.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class SeedArgumentIDLv1(
    val type: TypeIDLv1,
    val path: String,
) : SeedIDLv1()
