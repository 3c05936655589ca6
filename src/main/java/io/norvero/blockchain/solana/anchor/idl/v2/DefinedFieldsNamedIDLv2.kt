/*
 * With @JsonValue it serializes as the bare field list; fromList also picks it for an empty list.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonValue

data class DefinedFieldsNamedIDLv2(
    @JsonValue
    val value: List<FieldIDLv2>
): DefinedFieldsIDLv2()
