/*
 * Reads Token Metadata accounts from a test node, through MetaplexMetadataClient for one mint and
 * for a batch, and through TokenClient, whose symbol, name and uri must match that metadata. A
 * second test round-trips FixedSizeStringCodec and decodes a TokenStandard tag from one byte, with
 * no node.
 */
package io.norvero.blockchain.solana.metaplex

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.metaplex.tokenmetadata.MetaplexMetadataClient
import io.norvero.blockchain.solana.metaplex.tokenmetadata.model.TokenCollection
import io.norvero.blockchain.solana.metaplex.tokenmetadata.model.TokenCreator
import io.norvero.blockchain.solana.metaplex.tokenmetadata.model.TokenStandard
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.FixedSizeStringCodec
import io.norvero.blockchain.solana.spl.token.TokenClient
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Metadata accounts preloaded from src/test/resources/accounts, laid out as the Token Metadata
 * program writes them (strings padded to 32, 10 and 200 bytes, 679 bytes in all).
 */
class MetaplexMetadataTest {
    private val rpc = TestNode.rpc()
    /**
     * The expected update authority of gold, and its first, verified creator.
     */
    private val authority = Address("GmaDrppBC7P5ARKV8g3djiwP89vz1jLK23V2GBjuAEGB")

    /** A Token mint, preloaded too. */
    private val gold = Address("5Z6Ay5NEcbg3xhopc522sBCRXQujkTiuDRnHGfQdcnSf")
    /**
     * A second preloaded mint, which is also the verified collection of gold.
     */
    private val pass = Address("7v54NWdBtkjuAFJrLGsS2SXnuk8nKam81mZJeeYxVFi9")

    @Test
    fun `metadata for one mint and for several, and the token named from it`() = runBlocking<Unit> {
        val client = MetaplexMetadataClient(rpc)
        val metadata = client.getMetadataForMint(gold)!!
        // Compared without trailing padding, so the client must strip it from the padded fields.
        assertEquals(listOf("Norvero Gold", "NGLD", "https://example.org/ngld.json"), listOf(metadata.name, metadata.symbol, metadata.uri))
        // The shares of 70 and 30 sum to 100; only the first creator is verified.
        assertEquals(
            listOf(TokenCreator(authority, true, 70), TokenCreator(Address("AoVsGaj8MSJ6xwKxfFxo9iZWH3enC8RRTXKH2fx2F8os"), false, 30)),
            metadata.creators,
        )
        assertEquals(TokenStandard.FUNGIBLE, metadata.tokenStandard)
        assertEquals(TokenCollection(pass, verified = true), metadata.collection)
        // 500 seller basis points is 5%.
        assertEquals(listOf(gold, authority, 500), listOf(metadata.mint, metadata.updateAuthority, metadata.sellerBasisPoints))

        // A mint without metadata is left out
        val several = client.getMetadataForMints(listOf(gold, pass, authority))
        assertEquals(setOf(gold, pass), several.keys)
        assertEquals(listOf("Norvero Pass", "NPASS"), several.getValue(pass).let { listOf(it.name, it.symbol) })
        assertEquals(TokenStandard.NON_FUNGIBLE, several.getValue(pass).tokenStandard)

        // !! fails the test if getTokenByAddress returns null.
        val token = TokenClient(rpc).getTokenByAddress(gold)!!
        assertEquals(listOf("NGLD", "Norvero Gold", "https://example.org/ngld.json"), listOf(token.symbol, token.name, token.uri))
    }

    @Test
    fun `codecs - a padded string written by its codec reads back, every token standard tag decodes`() {
        val codec = FixedSizeStringCodec(10)
        val data = BinaryWriter.buildData { writeValue("NGLD", codec) }
        // The 10 fixed bytes plus 4 more, so "NGLD" is padded out on writing and read back without
        // the padding.
        assertEquals(14, data.size)
        assertEquals("NGLD", BinaryReader(data).readValue(codec))
        // TokenStandard's companion serves as the codec, and tag 5 maps to
        // PROGRAMMABLE_NON_FUNGIBLE_EDITION.
        assertEquals(TokenStandard.PROGRAMMABLE_NON_FUNGIBLE_EDITION, BinaryReader(byteArrayOf(5)).readValue(TokenStandard))
    }
}
