/*
 * Captures BigDecimal as a Jackson TypeReference, the target type for deserialization.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import java.math.BigDecimal

class MaxShredInsertSlotType : TypeReference<BigDecimal?>()
