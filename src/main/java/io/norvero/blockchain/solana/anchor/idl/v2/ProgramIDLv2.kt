package io.norvero.blockchain.solana.anchor.idl.v2

import io.norvero.blockchain.solana.core.Address

/**
 * The root definition of an Anchor IDL
 */
data class ProgramIDLv2(
    val address: Address,
    val metadata: MetadataIDLv2,
    val docs: List<String>?,
    val instructions: List<InstructionIDLv2>,
    val accounts: List<AccountIDLv2>?,
    val events: List<EventIDLv2>?,
    val errors: List<ErrorCodeIDLv2>?,
    val types: List<TypeDefinitionIDLv2>?,
    val constants: List<ConstantIDLv2>?,
)
