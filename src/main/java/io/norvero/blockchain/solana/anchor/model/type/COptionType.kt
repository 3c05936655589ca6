/*
 * Optional value type, modelled as its own generic case apart from OptionType.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class COptionType(val value: Type) : GenericType()
