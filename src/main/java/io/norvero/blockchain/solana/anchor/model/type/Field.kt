/*
 * Named field used by structs and enum variants, with documentation attached and its type held in
 * value.
 */
package io.norvero.blockchain.solana.anchor.model.type

import io.norvero.blockchain.solana.anchor.model.Docs
import io.norvero.blockchain.solana.anchor.model.Identifier

data class Field(val name: Identifier, val docs: Docs, val value: Type)
