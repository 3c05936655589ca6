/*
 * Turns account data given as a [data, encoding] pair, from JSON or from a string list, into raw
 * bytes. Both entry points check the pair's shape and then hand off to decodeDataFromString, which
 * picks the decoder from the encoding name.
 */
package io.norvero.blockchain.solana.util

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.TextNode
import java.util.Base64

/**
 * Decode data result
 */
fun decodeData(sourceData: JsonNode): ByteArray {
    if (sourceData !is ArrayNode) {
        throw IllegalArgumentException("Account info is supposed to be parsed from raw account data");
    }
    if (sourceData.size() != 2) {
        throw IllegalArgumentException("Invalid raw AccountInfo data")
    }
    if (sourceData.get(0) !is TextNode) {
        throw IllegalArgumentException("Account data is expected to be encoded string")
    }
    // Only the first element's type is checked. A non-text second element makes textValue return
    // null, so the !! throws NullPointerException instead of IllegalArgumentException.
    val rawData = sourceData.get(0).textValue()!!
    val encoding = sourceData.get(1).textValue()!!

    return decodeDataFromString(rawData, encoding)
}

fun decodeDataFromList(sourceData: List<String>): ByteArray {
    if (sourceData.size != 2) {
        throw IllegalArgumentException("Invalid raw AccountInfo data")
    }
    val rawData = sourceData.get(0)
    val encoding = sourceData.get(1)

    return decodeDataFromString(rawData, encoding)
}

fun decodeDataFromString(rawData: String, encoding: String): ByteArray {
    // Encoding names must match exactly, including case. For "base64+zstd" the text is
    // Base64-decoded first, and those bytes are passed to decompressZstd.
    return when (encoding) {
        "base64" -> {
            Base64.getDecoder().decode(rawData)
        }
        "base64+zstd" -> {
            val compressed = Base64.getDecoder().decode(rawData)
            decompressZstd(compressed)
        }
        else -> throw IllegalArgumentException("Unsupported data encoding $encoding")
    }
}
