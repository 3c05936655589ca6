/*
 * Pairs a relative output path with the full text written there.
 */
package io.norvero.codegen

data class PreparedFile(val path: String, val content: String)
