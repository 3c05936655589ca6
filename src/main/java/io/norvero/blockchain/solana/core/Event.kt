/*
 * Empty marker interface with no members, for types treated as events.
 */
package io.norvero.blockchain.solana.core

interface Event
