/*
 * Pairs an element type with a length; Jackson reads and writes it as a two-element JSON array,
 * type first, then size.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonPropertyOrder

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
@JsonPropertyOrder("type", "size")
data class ArraySpecIDLv2(
    val type: TypeIDLv2,
    val size: ArrayLengthIDLv2,
)
