/*
 * Holds an account entry's name and its discriminator as a list of integers.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

data class AccountIDLv2(
    val name: String,
    val discriminator: List<Int>,
)
