package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.core.Event

/**
 * Implementations receive the raw bytes with the discriminator still at the front.
 */
interface AnchorEventDecoder {

    /**
     * Decode [raw] to an [Event].
     *
     * @param [raw] The input bytes. Including the event's discriminator.
     */
    fun decodeEvent(raw: ByteArray): Event
}
