/*
 * Exception carrying only a caller-supplied message, with no extra fields.
 */
package io.norvero.blockchain.solana.anchor

class InvalidIDL(message: String) : Exception(message)
