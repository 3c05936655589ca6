/*
 * Enum definition as an ordered list of variants, each carrying its own fields.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class EnumDefType(val variants: List<EnumVariantDefType>) : DefinedType
