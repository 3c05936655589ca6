/*
 * Sealed root for array lengths, so a when over its subtypes can be exhaustive.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

sealed class ArrayLengthIDLv2
