/*
 * Singleton representation variant tagged "transparent"; unlike rust and c, it carries no
 * modifier.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

object Transparent: ReprIDLv2()
