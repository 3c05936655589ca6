/*
 * Base of the representation variants; Jackson picks the subclass from each JSON object's "kind"
 * property.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Output writes the subtype's name into "kind" beside its own fields, and input reads that same
 * name to choose the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = ReprRustIDLv2::class, name = "rust"),
    JsonSubTypes.Type(value = ReprCIDLv2::class, name = "c"),
    JsonSubTypes.Type(value = Transparent::class, name = "transparent"),
)
sealed class ReprIDLv2
