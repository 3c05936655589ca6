/*
 * Signals invalid DSL source code; the message gets a fixed prefix.
 */
package io.norvero.codegen

class InvalidDSLException(message: String): Exception("Invalid source code DSL: $message")
