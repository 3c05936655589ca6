/*
 * Reports a transaction version number not handled, exposing that number as version.
 */
package io.norvero.blockchain.solana.core.transaction

class UnsupportedTransactionVersionException(val version: Int): Exception("Unsupported transaction version $version")
