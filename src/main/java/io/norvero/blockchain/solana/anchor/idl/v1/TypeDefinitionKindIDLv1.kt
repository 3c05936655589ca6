/*
 * Sealed base for a type definition's body, with Jackson choosing the subtype by name from the
 * kind property.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "kind"
)
/**
 * A kind value not listed here has no mapping, so Jackson rejects it by default.
 */
@JsonSubTypes(
    JsonSubTypes.Type(name = "struct", value = TypeDefinitionStructIDLv1::class),
    JsonSubTypes.Type(name = "enum", value = TypeDefinitionEnumIDLv1::class),
    JsonSubTypes.Type(name = "type", value = TypeDefinitionTypeIDLv1::class),
)
sealed class TypeDefinitionKindIDLv1
