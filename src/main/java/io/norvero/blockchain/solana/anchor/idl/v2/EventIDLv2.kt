package io.norvero.blockchain.solana.anchor.idl.v2

/** An event in an [ProgramIDLv2]. */
data class EventIDLv2(
    val name: String,
    val discriminator: List<Int>,
)
