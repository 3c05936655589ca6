/*
 * Decodes a nonce account's raw bytes, taken from an AccountInfo, into a typed NonceAccount. The
 * version and state enums each carry an Int value and get their binary codec from one built over a
 * 32-bit int codec. The companion's decodeAccount reads every data field in sequence from a single
 * BinaryReader. Address and timestamp come from the AccountInfo itself rather than the byte data.
 */
package io.norvero.blockchain.solana.core.program.system.account

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryEnum
import io.norvero.blockchain.solana.bincodec.BinaryEnumCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable

/**
 * The decoded data of a nonce account.
 */
public data class NonceAccount private constructor(
    public val address: Address,
    override val timestamp: ChainTimestamp,
    public val version: NonceVersion,
    public val state: NonceState,
    public val authority: Address,
    public val blockHash: BlockHash,
    public val lamportsPerSignature: ULong,
) : ChainTimestampable, AccountDecoder<NonceAccount> by Companion {
    /** @see NonceAccount.Companion */
    public enum class NonceVersion(override val value: Int) :
        BinaryEnum<NonceVersion, Int>,
        BinaryCodec<NonceVersion> by Companion {
        /** @see [NonceVersion.Companion] */
        LEGACY(0),

        /** @see [NonceVersion.Companion] */
        V1(1);

        /**
         * The codec encodes each constant by its value as a 32-bit int, so LEGACY is 0 and V1 is
         * 1.
         */
        public companion object :
            BinaryCodec<NonceVersion> by BinaryEnumCodec.createEnumCodec<NonceVersion, Int>(PrimitiveValueCodec.Int32Codec)
    }

    /** @see NonceAccount.Companion */
    public enum class NonceState(override val value: Int) :
        BinaryEnum<NonceState, Int>,
        BinaryCodec<NonceState> by Companion {
        /** @see [NonceState.Companion] */
        UNINITIALIZED(0),

        /** @see [NonceState.Companion] */
        INITIALIZED(1);

        /**
         * Same int-backed scheme as NonceVersion: UNINITIALIZED is 0, INITIALIZED is 1.
         */
        public companion object :
            BinaryCodec<NonceState> by BinaryEnumCodec.createEnumCodec<NonceState, Int>(PrimitiveValueCodec.Int32Codec)
    }

    /**
     * Decodes
     * [AccountInfo] -> [NonceAccount].
     */
    public companion object : AccountDecoder<NonceAccount> {
        /** The total size in bytes of a [NonceAccount]. */
        public const val NONCE_ACCOUNT_SIZE: Int = 80

        /**
         * Named arguments are evaluated in the order written at the call site, so reordering these
         * lines changes the byte layout that is read.
         */
        override fun decodeAccount(account: AccountInfo): NonceAccount {
            // Reading starts at offset 0 of the account data, and each read advances past its
            // field.
            val reader = BinaryReader(account.data)
            // With 4+4 bytes of enums and 8 bytes of lamports, the 80-byte size leaves 64 bytes
            // for authority and block hash.
            return NonceAccount(
                address = account.address,
                timestamp = account.timestamp,
                version = reader.readValue(NonceVersion.Companion),
                state = reader.readValue(NonceState.Companion),
                authority = reader.readValue(Address.Companion),
                blockHash = reader.readValue(BlockHash.Companion),
                lamportsPerSignature = reader.readUInt64(),
            )
        }
    }
}
