/*
 * Jackson type token for a list of Long that keeps the element type available at runtime.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

class BlocksType : TypeReference<List<Long>?>()
