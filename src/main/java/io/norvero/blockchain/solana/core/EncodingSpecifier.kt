/*
 * Builds the RPC "encoding" parameter map: zstd-compressed base64 when compression is enabled,
 * plain base64 otherwise.
 */
package io.norvero.blockchain.solana.core

val SPECIFY_BASE64_ENCODING = mapOf("encoding" to "base64")
val SPECIFY_BASE64_COMPRESSED_ENCODING = mapOf("encoding" to "base64+zstd")

fun getRawEncodingParam(enableCompression: Boolean) =
    if (enableCompression) SPECIFY_BASE64_COMPRESSED_ENCODING else SPECIFY_BASE64_ENCODING
