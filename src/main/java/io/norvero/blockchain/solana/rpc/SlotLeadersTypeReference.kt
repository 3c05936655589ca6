/*
 * Jackson type token for deserializing a JSON list of Address values.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.core.Address

internal class SlotLeadersTypeReference : TypeReference<List<Address>>()
