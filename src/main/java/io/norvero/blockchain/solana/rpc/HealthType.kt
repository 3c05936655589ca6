/*
 * Captures String as a Jackson TypeReference, the target type for deserialization.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

class HealthType : TypeReference<String?>()
