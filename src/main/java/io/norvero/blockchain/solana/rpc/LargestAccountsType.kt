/*
 * Jackson type token that keeps the LargestAccountInfo element type of a list at runtime.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.LargestAccountInfo

class LargestAccountsType : TypeReference<List<LargestAccountInfo>?>()
