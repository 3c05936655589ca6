/*
 * Sealed marker for field entries; DefinedFieldsIDLv2.fromList builds named fields when every
 * entry is FieldIDLv2, otherwise a tuple.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

sealed interface DefinedFieldIDLv2
