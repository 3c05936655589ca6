/*
 * Holds serialized message bytes and their transaction version.
 */
package io.norvero.blockchain.solana.core.transaction

data class EncodedMessage(
    val version: TransactionVersion,
    val data: ByteArray
) {
    /**
     * Data bytes are compared by content and the version is ignored, so equal bytes with different
     * versions count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncodedMessage

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }
}
