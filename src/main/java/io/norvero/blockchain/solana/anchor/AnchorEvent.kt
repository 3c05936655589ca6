/*
 * Marks an event type that carries its own Anchor discriminator.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.core.Event

interface AnchorEvent : Event {
    val discriminator: Discriminator
}
