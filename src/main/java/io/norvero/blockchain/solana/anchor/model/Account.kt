package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.model.type.DefinedType

// Definitions for an account in an Anchor IDL.

data class Account(
    val name: Identifier,
    val docs: Docs,
    val type: DefinedType,
    val discriminator: Discriminator? = null
)
