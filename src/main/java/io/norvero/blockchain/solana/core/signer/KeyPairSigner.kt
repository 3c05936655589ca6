/*
 * Signs data with an in-memory key pair and builds signers from a fresh random key pair or from
 * text listing the key bytes as bracketed, comma-separated numbers. The file overloads read the
 * whole file as UTF-8 and pass it to the string parser, which feeds the bytes to the secret-key
 * constructor. Each signature is returned with the signer's public key.
 */
package io.norvero.blockchain.solana.core.signer

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AuthoredSignature
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.util.KeyGeneratorSecureRandom
import io.norvero.blockchain.solana.vendor.TweetNaclFast
import java.nio.file.Files
import java.nio.file.Path

class KeyPairSigner(private val keyPair: TweetNaclFast.Signature.KeyPair) : Signer {
    override val publicKey: Address
        get() {
            return Address(keyPair.publicKey)
        }

    constructor(privateKey: ByteArray) : this(TweetNaclFast.Signature.keyPair_fromSecretKey(privateKey))

    override suspend fun sign(data: ByteArray): AuthoredSignature {
        // Only the secret key is used here; the empty array fills the other constructor slot.
        val signature = TweetNaclFast.Signature(byteArrayOf(), keyPair.secretKey).detached(data)
        return AuthoredSignature(publicKey, Signature(signature))
    }

    companion object {
        fun generateKeyPairSigner(): KeyPairSigner {
            return KeyPairSigner(KeyGeneratorSecureRandom().generateKeyPair())
        }

        fun loadKeyPairFromFile(path: String): KeyPairSigner {
            return loadKeyPairFromFile(Path.of(path))
        }

        fun loadKeyPairFromFile(path: Path): KeyPairSigner {
            val keyPairBytes = Files.readAllBytes(path)
            return loadKeyPairFromJSONString(keyPairBytes.toString(Charsets.UTF_8))
        }

        fun loadKeyPairFromJSONString(json: String): KeyPairSigner {
            val jsonString = json.replace("[", "").replace("]", "")
            // Numbers up to 255 wrap into signed bytes, so 200 becomes -56; a blank or non-numeric
            // entry makes toInt throw.
            val keyPairBytes = jsonString.split(",").map { it.trim().toInt().toByte() }.toByteArray()
            return KeyPairSigner(keyPairBytes)
        }
    }

}
