/*
 * Checks key handling and address derivation against fixed expected values, with no node. A signer
 * loaded from a JSON array of bytes must reproduce a known signature, and associated token,
 * program-derived and seed-based addresses must equal precomputed base58 strings.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.signer.KeyPairSigner
import io.norvero.blockchain.solana.spl.program.ata.AssociatedTokenAccount
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeysAndAddressesTest {
    /**
     * Parses each pair of hex digits into one byte, so "ff" becomes -1 as a signed Byte.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun `a key pair loaded from a JSON key array signs as RFC 8032 says`() = runBlocking {
        // RFC 8032, section 7.1, test 1: secret seed, public key, and the signature of an empty message.
        val seed = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")
        val publicKey = hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a")
        // Sixty-four numbers, seed first and then public key, each printed unsigned so that a byte
        // 0xff appears as 255, not -1.
        val json = (seed + publicKey).joinToString(",", "[", "]") { it.toUByte().toString() }

        val signer = KeyPairSigner.loadKeyPairFromJSONString(json)
        assertEquals(Address(publicKey), signer.publicKey)
        // Signing is deterministic, so the empty message always yields this one signature.
        val signature = signer.sign(ByteArray(0))
        assertEquals(
            "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b",
            signature.signature.toByteArray().joinToString("") { "%02x".format(it) },
        )
        // The same signature must fail on a different message.
        assertTrue(signature.verify(ByteArray(0)))
        assertFalse(signature.verify(byteArrayOf(1)))
    }

    @Test
    fun `derived addresses match independently computed ones`() {
        val wallet = Address("9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM")
        val mint = Address("EPjFWdd5AufqSSqeM2qN1xt1vGd1zSkiJdnV4ZHa5r9U")
        assertEquals(
            Address("rT2eLeTvEX4cdGJK36HVMdXbgefHNBW1sQNc6ae1AjJ"),
            AssociatedTokenAccount.getAssociatedTokenAccountAddress(wallet, mint, TokenProgram.programID),
        )
        // The bump 255 lands on the curve here, so the search goes on to 254.
        assertEquals(
            ProgramDerivedAddress(Address("4HB6s1bAiAPk8kxSatGd3U7bKArXXSoDfemfu23UZBdw"), 254.toByte()),
            ProgramDerivedAddress.findProgramAddress(listOf("hello".toByteArray()), TokenProgram.programID),
        )
        // createWithSeed returns a plain Address, with no bump search.
        assertEquals(
            Address("9Kq8FE1FPCMgRrAZyXjtY3UebszVXJNTHkfJ8weasze"),
            ProgramDerivedAddress.createWithSeed(wallet, "anchor:idl", TokenProgram.programID),
        )
    }
}
