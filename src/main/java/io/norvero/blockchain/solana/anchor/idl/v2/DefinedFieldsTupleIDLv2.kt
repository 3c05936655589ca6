/*
 * Serializes as a bare list of types; fromList picks it when any entry isn't FieldIDLv2.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonValue

data class DefinedFieldsTupleIDLv2(
    @JsonValue
    val value: List<TypeIDLv2>
): DefinedFieldsIDLv2()
