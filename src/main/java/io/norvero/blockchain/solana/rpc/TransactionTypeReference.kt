/*
 * Lets Jackson deserialize a value into ExecutedTransactionRaw through this TypeReference
 * subclass.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.ExecutedTransactionRaw

internal class TransactionTypeReference : TypeReference<ExecutedTransactionRaw>()
