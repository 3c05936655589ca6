package io.norvero.blockchain.solana.anchor.idl.v2

/** A variant in an [TypeDefinitionEnumIDLv2]. */
data class EnumVariantIDLv2(
    val name: String,
    val fields: List<DefinedFieldIDLv2>?,
)
