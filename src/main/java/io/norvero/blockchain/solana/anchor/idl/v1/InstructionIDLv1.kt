package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * @property name Name of the instruction
 * @property docs Instruction description
 * @property accounts List of accounts the instruction operates on
 * @property args Argument type structure definition
 * @property returns Return type
 */
public data class InstructionIDLv1(
    val name: String,
    val docs: List<String>?,
    val accounts: List<AccountItemIDLv1>,
    val args: List<FieldIDLv1>,
    val returns: TypeIDLv1?,
)
