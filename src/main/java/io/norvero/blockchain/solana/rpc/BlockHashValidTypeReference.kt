/*
 * Gives Jackson the Boolean target type for deserializing a value.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

internal class BlockHashValidTypeReference : TypeReference<Boolean>()
