/*
 * Holds IDL metadata immutably: name, version and spec are required, and every other field may be
 * null.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class MetadataIDLv2(
    val name: String,
    val version: String,
    val spec: String,
    val description: String?,
    val repository: String?,
    val dependencies: List<DependencyIDLv2>?,
    val contact: String?,
    val deployments: DeploymentsIDLv2?,
)
