/*
 * An Exception subclass that carries only a message and adds no fields.
 */
package io.norvero.blockchain.solana.core

class AccountNotFoundException(message: String) : Exception(message)
