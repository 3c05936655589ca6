/*
 * Sealed base for composite and referenced types, so every subclass also counts as a Type.
 */
package io.norvero.blockchain.solana.anchor.model.type

sealed class GenericType : Type
