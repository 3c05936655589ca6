/*
 * Records a dependency by its name and version string.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class DependencyIDLv2(
    val name: String,
    val version: String
)
