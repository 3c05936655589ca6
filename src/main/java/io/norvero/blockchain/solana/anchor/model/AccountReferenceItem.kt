/*
 * Sealed base for instruction account references, each reducible to a flat list.
 */
package io.norvero.blockchain.solana.anchor.model

sealed class AccountReferenceItem {

    abstract fun flatten(): List<AccountReference>
}
