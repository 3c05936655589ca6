package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

// The concrete subtype is deduced from which property the JSON object carries.
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    JsonSubTypes.Type(TypeDefined::class),
    JsonSubTypes.Type(TypeOption::class),
    JsonSubTypes.Type(TypeCOption::class),
    JsonSubTypes.Type(TypeList::class),
    JsonSubTypes.Type(TypeArray::class),
    JsonSubTypes.Type(TypeGeneric::class),
)
/**
 * With deduction, each subtype must carry a property name no other subtype has, or Jackson cannot
 * choose between them.
 */
sealed class TypeComposedIDLv1 : TypeIDLv1
