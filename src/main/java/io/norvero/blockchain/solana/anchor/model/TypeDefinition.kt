/*
 * Pairs a named, documented user type with its structural definition.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.model.type.DefinedType

data class TypeDefinition(
    val name: Identifier,
    val docs: Docs,
    val type: DefinedType
)
