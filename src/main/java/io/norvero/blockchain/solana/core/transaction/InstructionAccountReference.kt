/*
 * Describes one account that an instruction touches: its signer, writable and fee-payer flags, and
 * where its address comes from. Sorting these references orders a transaction's account list:
 * internal sources first, then by flags, then by address text.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address

import java.util.Objects

open class InstructionAccountReference(
    val address: Address,
    val isSigner: Boolean,
    val isWritable: Boolean,
    val isFeePayer: Boolean,
    val source: ReferenceSource,
) : Comparable<InstructionAccountReference> {

    sealed class ReferenceSource {
        object Internal : ReferenceSource()
        object LoadedAddress : ReferenceSource()
        data class ExternalTableReference(
            val table: Address,
            val index: Int
        ) : ReferenceSource()
    }

    companion object {
        /**
         * Internal references sort first, because false sorts before true. Within each group, the
         * reversed three-key comparison puts fee payers first, then signers, then writable
         * accounts. So an internal read-only non-signer still precedes a loaded writable signer.
         * Ties fall to a case-insensitive comparison of the base58 text.
         */
        private val COMPARATOR = compareBy(InstructionAccountReference::isFromAddressExtension).then(
            compareBy<InstructionAccountReference>(
                InstructionAccountReference::isFeePayer,
                InstructionAccountReference::isSigner,
                InstructionAccountReference::isWritable,
            ).reversed()
        ).thenComparator { left, right ->
            left.address.toBase58().compareTo(right.address.toBase58(), ignoreCase = true)
        }
    }

    override fun compareTo(other: InstructionAccountReference): Int {
        return COMPARATOR.compare(this, other)
    }

    override fun toString(): String = buildString {
        append("TransactionAccountReference(")
        append("publicKey=$address, ")
        append("isSigner=$isSigner, ")
        append("isWritable=$isWritable, ")
        append("isFeePayer=$isFeePayer, ")
        when (source) {
            ReferenceSource.Internal -> append("static")
            ReferenceSource.LoadedAddress -> append("external")
            is ReferenceSource.ExternalTableReference -> {
                append("external(table=${source.table}, index=${source.index})")
            }
        }
        append(")")
    }

    /**
     * Builds a compact tag: the role (F for fee payer, s for signer, . for neither), then the
     * access (w or r), then the source (i, l or e), then the address. A writable signer from an
     * external table prints as "[swe] " followed by the address.
     */
    fun prettyPrint(): String = buildString {
        // Flags and metadata in brackets
        append("[")

        // Fee payer takes precedence over signer
        if (isFeePayer) {
            append("F")
        } else if (isSigner) {
            append("s")
        } else {
            append(".")
        }

        if (isWritable) {
            append("w")
        } else {
            append("r")
        }

        when (source) {
            ReferenceSource.Internal -> append("i")
            ReferenceSource.LoadedAddress -> append("l")
            is ReferenceSource.ExternalTableReference -> append("e")
        }

        append("] ")

        // Followed by the address
        append(address)
    }

    /**
     * Equality and hash both use only the address and the signer and writable flags, so they agree
     * with each other.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InstructionAccountReference) {
            return false
        }

        return (
            address == other.address &&
                isSigner == other.isSigner &&
                isWritable == other.isWritable
            )
    }

    override fun hashCode(): Int {
        return Objects.hash(address, isSigner, isWritable)
    }

    /**
     * True when this class contains an external address reference
     */
    internal val isFromAddressExtension: Boolean
        get() = this.source is ReferenceSource.LoadedAddress || this.source is ReferenceSource.ExternalTableReference
}
