/*
 * One enum variant, holding its name and fields, and counting as a DefinedType itself.
 */
package io.norvero.blockchain.solana.anchor.model.type

import io.norvero.blockchain.solana.anchor.model.Identifier

data class EnumVariantDefType(val name: Identifier, val fields: List<Field>) : DefinedType
