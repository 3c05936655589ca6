/*
 * Routes a raw event payload to the decoder registered for its leading discriminator.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Event
import io.norvero.blockchain.solana.core.eventparser.EventParser

public class AnchorEventParser(private val decoders: Map<Discriminator, AnchorEventDecoder>) :
    EventParser {

    override fun parseEvent(src: ByteArray): Event? {
        val reader = BinaryReader(src)

        val discriminator: Discriminator = reader.readValue(Discriminator)

        // The whole buffer, discriminator included, goes to the decoder; an unregistered
        // discriminator or an exception from decoding yields null.
        return decoders[discriminator]?.let {
            runCatching { it.decodeEvent(src) }.getOrNull()
        }
    }
}
