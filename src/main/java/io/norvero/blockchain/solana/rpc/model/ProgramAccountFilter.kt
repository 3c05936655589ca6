package io.norvero.blockchain.solana.rpc.model

import org.bitcoinj.core.Base58

/**
 * Any type of filter used to retrieve a subset of the program accounts by
 * a solana program.
 */
public sealed class ProgramAccountFilter {
    /**
     * Only return accounts which whose data matches the memcmp offset and value.
     */
    public data class MemcmpFilter(val memcmp: OffsetValue) : ProgramAccountFilter() {
        /**
         * The string is stored as given, so it must already be Base58; nothing here checks it.
         */
        public constructor(offset: Int, bytes: String) : this(OffsetValue(offset, bytes))
        /**
         * Delegates to the OffsetValue byte-array constructor, so callers never need to
         * Base58-encode by hand.
         */
        public constructor(offset: Int, bytes: ByteArray) : this(OffsetValue(offset, bytes))
    }

    /**
     * Only return accounts which are of the given size.
     */
    public data class DataSizeFilter(val dataSize: Long) : ProgramAccountFilter()

    /**
     * An offset from the beginning of a program account, along with expected byte value.
     */
    public data class OffsetValue(
        /**
         * Offset from beginning of account.
         */
        val offset: Int,

        /**
         * Byte array data (base 58 encoded).
         */
        val bytes: String
    ) {
        /**
         * Raw bytes are stored Base58-encoded, so both constructors produce equal OffsetValue
         * instances for the same content. An empty array encodes to an empty string.
         */
        public constructor(offset: Int, rawBytes: ByteArray) : this(
            offset,
            Base58.encode(rawBytes)
        )
    }
}
