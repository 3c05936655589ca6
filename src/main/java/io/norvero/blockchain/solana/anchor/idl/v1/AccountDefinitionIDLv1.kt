package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * An account type of the program; its layout is always a struct.
 *
 * @property name Name of the account type
 * @property docs Account description
 * @property type Struct definition of the account data
 */
data class AccountDefinitionIDLv1(
    val name: String,
    val docs: List<String>?,
    val type: TypeDefinitionStructIDLv1,
)
