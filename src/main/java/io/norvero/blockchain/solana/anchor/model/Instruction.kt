/*
 * Models one instruction's signature, where a null returns means no return type and a null
 * discriminator means none was given explicitly.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.model.type.Field
import io.norvero.blockchain.solana.anchor.model.type.Type

data class Instruction(
    val name: Identifier,
    val docs: Docs,
    val accounts: List<AccountReferenceItem>,
    val arguments: List<Field>,
    val returns: Type?,
    val discriminator: Discriminator? = null
)
