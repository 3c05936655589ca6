package io.norvero.blockchain.solana.anchor.idl.v2

/** A field in an [ProgramIDLv2]. */
data class FieldIDLv2(
    val name: String,
    val docs: List<String>?,
    val type: TypeIDLv2,
) : DefinedFieldIDLv2
