/*
 * Names a type without holding its definition.
 */
package io.norvero.blockchain.solana.anchor.model.type

import io.norvero.blockchain.solana.anchor.model.Identifier

data class ReferencedType(val name: Identifier) : GenericType()
