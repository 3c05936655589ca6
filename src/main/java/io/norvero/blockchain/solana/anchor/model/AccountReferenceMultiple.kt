/*
 * Names a group of nested account references; flattening recursively concatenates every nested
 * reference in order.
 */
package io.norvero.blockchain.solana.anchor.model

data class AccountReferenceMultiple(
    val name: Identifier,
    val references: List<AccountReferenceItem>
) : AccountReferenceItem() {

    override fun flatten(): List<AccountReference> = references.flatMap(AccountReferenceItem::flatten)
}
