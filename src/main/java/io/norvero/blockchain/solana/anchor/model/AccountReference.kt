package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.core.Address

// Definitions for an account referenced by an instruction in an Anchor IDL.

data class AccountReference(
    val name: Identifier,
    val path: List<Identifier>,
    val writable: Boolean,
    val signer: Boolean,
    val optional: Boolean,
    val docs: Docs,
    val relations: List<Identifier>,
    val address: Address? = null,
    val pda: PDAConfig? = null
) : AccountReferenceItem() {

    /**
     * A single reference is a leaf, so flattening yields just itself; nested groups rely on this
     * to end recursion.
     */
    override fun flatten(): List<AccountReference> = listOf(this)
}
