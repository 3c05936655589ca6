/*
 * Optional wrapper around a single value type, kept distinct from COptionType.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class OptionType(val value: Type) : GenericType()
