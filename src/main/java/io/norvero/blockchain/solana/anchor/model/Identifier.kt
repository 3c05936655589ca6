/*
 * Keeps a name's source and canonical forms with its kind and version, and discriminators hash the
 * canonical form.
 */
package io.norvero.blockchain.solana.anchor.model

data class Identifier(
    val source: String,
    val canonical: String,
    val type: IdentifierType,
    val version: IdentifierVersion
) {
    enum class IdentifierType {
        PROGRAM_NAME, CLASS_NAME, METHOD_NAME, FIELD_NAME
    }

    enum class IdentifierVersion {
        V1, V2
    }
}
