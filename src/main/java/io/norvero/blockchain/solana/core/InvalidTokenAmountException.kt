/*
 * Exception carrying only a message about an invalid token amount.
 */
package io.norvero.blockchain.solana.core

class InvalidTokenAmountException(message: String) : Exception(message)
