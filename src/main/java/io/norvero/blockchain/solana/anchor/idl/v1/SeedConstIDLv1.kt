/*
 * Seed of kind const; value is typed Any, so Jackson binds whatever JSON it holds.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class SeedConstIDLv1(
    val type: TypeIDLv1,
    val value: Any,
) : SeedIDLv1()
