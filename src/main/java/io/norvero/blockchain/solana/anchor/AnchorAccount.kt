package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator

/**
 * An account type is recognised by its leading discriminator and checked by its TypeSize.
 */
interface AnchorAccount {
    val discriminator: Discriminator
    val size: TypeSize
}
