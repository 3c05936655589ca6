/*
 * Names a group of accounts, whose entries may themselves be nested groups.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class InstructionAccountsIDLv2(
    val name: String,
    val accounts: List<InstructionAccountItemIDLv2>,
): InstructionAccountItemIDLv2
