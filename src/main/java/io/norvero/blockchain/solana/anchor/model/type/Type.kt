/*
 * Sealed root of every type expression, so its subtypes must share this package and module.
 */
package io.norvero.blockchain.solana.anchor.model.type

sealed interface Type
