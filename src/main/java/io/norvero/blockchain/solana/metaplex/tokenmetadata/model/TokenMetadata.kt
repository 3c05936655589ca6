package io.norvero.blockchain.solana.metaplex.tokenmetadata.model

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.BooleanCodec
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.FixedArrayCodec
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.FixedSizeStringCodec
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp

/**
 * Represents the data model for the token metadata associated with an SPL token.
 */
data class TokenMetadata(
    val address: Address,

    val timestamp: ChainTimestamp,

    val mint: Address,

    val updateAuthority: Address,

    val symbol: String,

    val name: String,

    val uri: String,

    val sellerBasisPoints: Int,

    val creators: List<TokenCreator>?,

    val primarySaleHappened: Boolean,

    val isMutable: Boolean,

    val editionNonce: Byte?,

    val tokenStandard: TokenStandard?,

    val collection: TokenCollection?,

    val uses: TokenUses?,

    val rawConnectionDetails: ByteArray?,

    val rawProgrammableConfig: ByteArray?,
) {
    companion object: AccountDecoder<TokenMetadata> {
        /**
         * Decodes a [TokenMetadata] from the specified [AccountInfo].
         *
         * @param account
         *   The account information retrieved from the Solana RPC API (must not be null or missing).
         *
         * @return
         *   A decoded [TokenMetadata] instance.
         */
        override fun decodeAccount(account: AccountInfo): TokenMetadata {
            // Fields are read strictly in on-chain layout order; each read advances the reader, so
            // reordering any call below misaligns every later field.
            val binaryReader = BinaryReader(account.data)

            val key = binaryReader.readByte()

            // A first byte other than 4 means the account is not a metadata account, so decoding
            // stops here rather than producing garbage fields.
            require(key == 4.toByte()) { "Invalid token metadata account key ($key), expected 4" }

            val updateAuthority = binaryReader.readValue(Address)

            val mint = binaryReader.readValue(Address)

            // Name, symbol and uri occupy fixed widths of 32, 10 and 200 bytes, so the reader
            // advances by that width whatever the text length.
            val name = binaryReader.readValue(FixedSizeStringCodec(32))

            val symbol = binaryReader.readValue(FixedSizeStringCodec(10))

            val uri = binaryReader.readValue(FixedSizeStringCodec(200))

            // Basis points are hundredths of a percent, so 500 means a 5% seller fee.
            val sellerBasisPoints = binaryReader.readUInt16()

            // Creators may be absent entirely (null) or present as a possibly empty list.
            val creators = binaryReader.readValue(
                OptionalFieldCodec(FixedArrayCodec(TokenCreator))
            )

            val primarySaleHappened = binaryReader.readValue(BooleanCodec)

            val isMutable = binaryReader.readValue(BooleanCodec)

            val editionNonce = binaryReader.readValue(OptionalFieldCodec(PrimitiveValueCodec.ByteCodec))

            // The next several fields are optional, and can fail to parse if they are not present
            // All we do here is attempt to parse them out, and set them to null if they are not present

            var tokenStandard: TokenStandard? = null
            // Each trailing field stays null unless its read succeeds before the first failure.
            var collection: TokenCollection? = null
            var uses: TokenUses? = null
            var rawCollectionDetails: ByteArray? = null
            var rawProgrammableConfig: ByteArray? = null
            // Any Throwable ends the trailing reads silently: fields read before the failure keep
            // their values and the rest stay null, so shorter accounts still decode.
            try {
                // The order of these trailing reads must match the account layout; a failure part
                // way leaves all later fields null.
                tokenStandard = binaryReader.readValue(OptionalFieldCodec(TokenStandard))
                collection = binaryReader.readValue(OptionalFieldCodec(TokenCollection))
                uses = binaryReader.readValue(OptionalFieldCodec(TokenUses))

                // We don't currently decode the collection details, so just
                // keep the raw bytes
                rawCollectionDetails = binaryReader.readBytes(10)

                // We don't currently decode the programmable config, so just
                // keep the raw bytes
                rawProgrammableConfig = binaryReader.readBytes(35)
            } catch (e: Throwable) { }

            // Symbol is passed before name here to match the constructor's parameter order, which
            // differs from the read order above.
            return TokenMetadata(
                account.address,
                account.timestamp,
                mint,
                updateAuthority,
                symbol,
                name,
                uri,
                sellerBasisPoints,
                creators,
                primarySaleHappened,
                isMutable,
                editionNonce,
                tokenStandard,
                collection,
                uses,
                rawCollectionDetails,
                rawProgrammableConfig
            )
        }
    }
}
