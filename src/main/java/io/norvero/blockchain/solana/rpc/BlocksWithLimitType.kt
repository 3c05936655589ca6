/*
 * Captures the same List of Long type as BlocksType, but under its own class.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

class BlocksWithLimitType : TypeReference<List<Long>?>()
