package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * A single account an instruction uses.
 *
 * @property isOptional Null when the IDL omits it
 * @property pda Seeds the account address is derived from, if any
 * @property relations Accounts this one must be related to, if any
 */
data class AccountIDLv1(
    val name: String,
    val isMut: Boolean,
    val isSigner: Boolean,
    val isOptional: Boolean?,
    val docs: List<String>?,
    val pda: PDAIDLv1?,
    val relations: List<String>?,
) : AccountItemIDLv1
