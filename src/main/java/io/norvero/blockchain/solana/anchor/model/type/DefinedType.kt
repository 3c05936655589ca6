/*
 * Sealed root for type definitions, so implementations must share this package and module.
 */
package io.norvero.blockchain.solana.anchor.model.type

sealed interface DefinedType
