/*
 * Lists three confirmation levels, each read and written in JSON as its lowercase value string
 * through @JsonValue.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonValue
import io.norvero.blockchain.solana.core.Commitment

enum class ConfirmationStatus(@JsonValue val value: String) {
    PROCESSED("processed"),
    CONFIRMED("confirmed"),
    FINALIZED("finalized");

    /**
     * Maps each status to the Commitment of the same name; adding a constant makes this exhaustive
     * when fail to compile until a branch is added.
     */
    fun toCommitment(): Commitment = when (this) {
        PROCESSED -> Commitment.PROCESSED
        CONFIRMED -> Commitment.CONFIRMED
        FINALIZED -> Commitment.FINALIZED
    }
}
