/*
 * Holds a struct definition's fields, chosen when kind is "struct"; fields may be null.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class TypeDefinitionStructIDLv2(
    val fields: List<DefinedFieldIDLv2>?,
) : TypeDefinitionKindIDLv2()
