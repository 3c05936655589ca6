/*
 * Sealed root shared by primitive and composed types, also usable as an enum variant value.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

sealed interface TypeIDLv1 : EnumVariantValueIDLv1
