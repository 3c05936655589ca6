/*
 * Jackson type token that gives deserialization a Long as its target type.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

class BlockTimeType : TypeReference<Long?>()
