/*
 * Event field with a name and type, plus an indexed flag kept per field.
 */
package io.norvero.blockchain.solana.anchor.model.type

import io.norvero.blockchain.solana.anchor.model.Identifier

data class EventField(val name: Identifier, val type: Type, val indexed: Boolean)
