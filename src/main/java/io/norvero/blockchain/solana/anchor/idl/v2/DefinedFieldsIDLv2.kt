package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Jackson picks the subtype from the JSON shape alone: objects with names are named fields, bare
 * types are a tuple.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    JsonSubTypes.Type(DefinedFieldsNamedIDLv2::class),
    JsonSubTypes.Type(DefinedFieldsTupleIDLv2::class))
sealed class DefinedFieldsIDLv2
