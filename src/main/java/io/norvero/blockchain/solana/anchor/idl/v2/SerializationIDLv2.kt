/*
 * Names a serialization format. The private constructor means only the nested objects can create
 * instances, and @JsonValue makes each one serialize as its bare string.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Serialization format, written to JSON as its string value.
 */
abstract class SerializationIDLv2 private constructor(
    @field:JsonValue
    val value: String
) {

    /**
     * As singletons, formats compare by identity, and each one writes only its value string.
     */
    object Borsh: SerializationIDLv2(value = "borsh")
    object BytemuckUnsafe: SerializationIDLv2(value = "bytemuckunsafe")
    data class Custom(
        val build: String,
        val read: String,
        val write: String,
    )
}
