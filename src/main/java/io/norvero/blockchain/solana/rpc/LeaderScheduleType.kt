/*
 * Jackson type token for a map from Address keys to lists of Long.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.core.Address

class LeaderScheduleType : TypeReference<Map<Address, List<Long?>>?>()
