/*
 * Groups the composite type forms, which Jackson tells apart by the property names each JSON
 * object has rather than by a tag.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Deduction depends on the listed subtypes having distinct property-name sets; an object that
 * matches none of them, or several, is not resolved.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    JsonSubTypes.Type(TypeOption::class),
    JsonSubTypes.Type(TypeCOption::class),
    JsonSubTypes.Type(TypeList::class),
    JsonSubTypes.Type(TypeArray::class),
    JsonSubTypes.Type(TypeDefined::class),
    JsonSubTypes.Type(TypeGeneric::class),
)
sealed class TypeComposedIDLv2 : TypeIDLv2
