/*
 * Wraps another type so that a definition can stand as an alias of it.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class AliasedDefType(val underlying: Type) : DefinedType
