/*
 * A separate TypeReference naming Signature as Jackson's deserialization target type.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.core.Signature

internal class SendTransactionTypeReference : TypeReference<Signature>()
