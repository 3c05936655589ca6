/*
 * Captures BlockCommitment as a Jackson TypeReference, the target type for deserialization.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.BlockCommitment

class BlockCommitmentType : TypeReference<BlockCommitment?>()
