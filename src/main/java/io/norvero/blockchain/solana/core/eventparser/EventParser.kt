package io.norvero.blockchain.solana.core.eventparser

import io.norvero.blockchain.solana.core.Event

/**
 * Decodes a program's event from the bytes of its log data; null when the bytes are no event of
 * this program.
 */
interface EventParser {
    /**
     * Callers must treat null as no event of this program, not as a decoding error.
     */
    fun parseEvent(src: ByteArray): Event?
}
