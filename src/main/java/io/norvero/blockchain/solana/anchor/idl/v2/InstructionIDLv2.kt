package io.norvero.blockchain.solana.anchor.idl.v2

/** An instruction in an [ProgramIDLv2]. */
data class InstructionIDLv2(
    val name: String,
    val docs: List<String>?,
    val discriminator: List<Int>?,
    val accounts: List<InstructionAccountItemIDLv2>,
    val args: List<FieldIDLv2>,
    val returns: TypeIDLv2?,
)
