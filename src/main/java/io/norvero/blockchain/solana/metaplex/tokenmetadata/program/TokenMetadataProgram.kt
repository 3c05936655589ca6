/*
 * Holds the fixed Token Metadata program address as a shared constant on the companion object.
 */
package io.norvero.blockchain.solana.metaplex.tokenmetadata.program

import io.norvero.blockchain.solana.core.Address

class TokenMetadataProgram {
    companion object {
        /** Token Metadata program ID */
        val programID = Address("metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s")
    }
}
