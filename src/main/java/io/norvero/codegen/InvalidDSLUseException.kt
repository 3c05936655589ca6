/*
 * Signals misuse of the DSL; the message gets a fixed prefix.
 */
package io.norvero.codegen

class InvalidDSLUseException(message: String): Exception("Invalid use of DSL: $message")
