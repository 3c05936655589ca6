package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A generic parameter of a type definition; the "kind" property picks the subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = TypeDefinitionGenericConstIDLv2::class, name = "const"),
)
/**
 * The "kind" property is consumed as the type id, so subtypes carry no kind field themselves.
 */
sealed class TypeDefinitionGenericIDLv2
