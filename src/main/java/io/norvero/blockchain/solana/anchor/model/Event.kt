/*
 * Holds an event's name, its fields and an optional explicit discriminator.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.anchor.model.type.EventField

data class Event(
    val name: Identifier,
    val fields: List<EventField>,
    val discriminator: Discriminator? = null
)
