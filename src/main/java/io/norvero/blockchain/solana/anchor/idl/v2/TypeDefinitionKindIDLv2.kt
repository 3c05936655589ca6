/*
 * Sealed base for a type definition's body, which Jackson deserializes by reading the "kind"
 * property and choosing the struct, enum or type subclass.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A new subclass also needs a name entry here, or Jackson cannot map a kind value to it.
 */
@JsonSubTypes(
    JsonSubTypes.Type(value = TypeDefinitionStructIDLv2::class, name = "struct"),
    JsonSubTypes.Type(value = TypeDefinitionEnumIDLv2::class, name = "enum"),
    JsonSubTypes.Type(value = TypeDefinitionTypeIDLv2::class, name = "type"),
)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "kind",
)
sealed class TypeDefinitionKindIDLv2
