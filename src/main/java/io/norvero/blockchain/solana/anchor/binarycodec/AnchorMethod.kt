/*
 * Ties an enum type to a Discriminator value for each constant.
 */
package io.norvero.blockchain.solana.anchor.binarycodec

import io.norvero.blockchain.solana.anchor.model.Discriminator

interface AnchorMethod<T : Enum<T>> {
    val discriminator: Discriminator
}
