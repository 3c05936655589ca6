/*
 * Jackson type token for deserializing a single Address value.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.core.Address

internal class SlotLeaderTypeReference : TypeReference<Address>()
