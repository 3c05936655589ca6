package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * Jackson picks the subtype from the JSON shape alone: a list of objects with names is named
 * fields, a list of bare types is a tuple.
 */
sealed class DefinedFieldsIDLv2 {
    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromList(fields: List<DefinedFieldIDLv2>): DefinedFieldsIDLv2 =
            if (fields.all { it is FieldIDLv2 }) DefinedFieldsNamedIDLv2(fields.filterIsInstance<FieldIDLv2>())
            else DefinedFieldsTupleIDLv2(fields.filterIsInstance<TypeIDLv2>())
    }
}
