package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.model.type.Type

// Definitions for a constant in an Anchor IDL.

data class Constant(
    val name: Identifier,
    val type: Type,
    val value: String
)
