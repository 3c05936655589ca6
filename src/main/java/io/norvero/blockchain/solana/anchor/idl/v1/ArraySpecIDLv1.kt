package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonPropertyOrder

/**
 * Read from a two-element JSON array, `[type, size]`.
 */
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
@JsonPropertyOrder("type", "size")
data class ArraySpecIDLv1(
    val type: TypeIDLv1,
    val size: Int,
)
