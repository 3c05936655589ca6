/*
 * Base of the seed variants: Jackson reads each seed object's "kind" property to choose the
 * constant, argument or account form.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A seed specification for a Program Derived Address (PDA).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = SeedConstIDLv2::class, name = "const"),
    JsonSubTypes.Type(value = SeedArgumentIDLv2::class, name = "arg"),
    JsonSubTypes.Type(value = SeedAccountIDLv2::class, name = "account"),
)
/**
 * Each seed carries its variant name in "kind", which is written on output and read back on input.
 */
sealed class SeedIDLv2
