/*
 * Struct definition made of an ordered list of named fields.
 */
package io.norvero.blockchain.solana.anchor.model.type

data class StructDefType(val fields: List<Field>) : DefinedType
