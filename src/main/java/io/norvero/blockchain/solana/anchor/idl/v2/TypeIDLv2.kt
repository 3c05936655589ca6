/*
 * Seals the field-type hierarchy, so every TypeIDLv2 is also a DefinedFieldIDLv2.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

sealed interface TypeIDLv2 : DefinedFieldIDLv2
