package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty

/*
 * Inner instructions(s) of a parsed instruction.
 */
data class InnerCallsRaw(
    val index: Int,
    val instructions: List<InnerInstructionRaw>
) {

    /*
     * Raw inner instruction as returned by the RPC: accounts as Int indexes and data as a String.
     */
    data class InnerInstructionRaw(
        @JsonProperty("programIdIndex") val programIDIndex: Int,
        val accounts: List<Int>,
        val data: String
    )
}
