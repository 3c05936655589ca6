/*
 * Base of the three seed kinds. Jackson reads the "kind" property to pick const, arg or account,
 * writes it back on output, and rejects any other kind.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use= JsonTypeInfo.Id.NAME, include= JsonTypeInfo.As.PROPERTY, property="kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = SeedConstIDLv1::class, name = "const"),
    JsonSubTypes.Type(value = SeedArgumentIDLv1::class, name = "arg"),
    JsonSubTypes.Type(value = SeedAccountIDLv1::class, name = "account")
)
sealed class SeedIDLv1()
