/*
 * Describes one account an instruction takes, and is the fallback type when Jackson cannot deduce
 * an entry's subtype.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import io.norvero.blockchain.solana.core.Address

data class InstructionAccountIDLv2(
    val name: String,
    val docs: List<String>?,
    val writable: Boolean = false,
    val signer: Boolean = false,
    val optional: Boolean = false,
    val address: Address? = null,
    val pda: PDAIDLv2? = null,
    val relations: List<String>?,
): InstructionAccountItemIDLv2
