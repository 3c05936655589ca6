/*
 * Wraps a list of doc strings, treating a null list as empty.
 */
package io.norvero.blockchain.solana.anchor.model

data class Docs(val docs: List<String>) {
    constructor() : this(emptyList())

    companion object {
        fun from(docs: List<String>?): Docs = Docs(docs = docs ?: emptyList())
    }
}
