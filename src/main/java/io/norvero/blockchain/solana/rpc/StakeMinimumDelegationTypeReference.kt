/*
 * Jackson type token for deserializing a JSON value as a Long.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

internal class StakeMinimumDelegationTypeReference : TypeReference<Long>()
