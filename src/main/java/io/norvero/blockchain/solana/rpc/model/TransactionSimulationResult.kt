/*
 * Turns a raw simulation response into the public result. The error, logs and consumed units are
 * passed through unchanged. Each account is decoded with its address, and return data bytes are
 * decoded with decodeData.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.databind.JsonNode

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.util.decodeData

data class TransactionSimulationResult(
    val error: JsonNode?,
    val logs: List<String>?,
    val accounts: List<AccountInfo?>?,
    val unitsConsumed: Long?,
    val returnData: ReturnData?,
) {
    data class ReturnData(val programID: Address, val data: ByteArray)

    companion object {
        /**
         * Accounts pair with accountAddresses by index, so there must be at least as many
         * addresses as accounts. Null accounts stay null. For example, accounts [x, null] with
         * addresses [A, B] give [x decoded with A, null].
         */
        internal fun decode(
            raw: TransactionSimulationResultRaw,
            accountAddresses: List<Address>,
            timestamp: ChainTimestamp
        ): TransactionSimulationResult =
            TransactionSimulationResult(
                raw.error,
                raw.logs,
                raw.accounts?.mapIndexed { index, account ->
                    account?.decode(accountAddresses[index], timestamp)
                },
                raw.unitsConsumed,
                raw.returnData?.let {
                    ReturnData(it.programId, decodeData(it.data))
                }
            )
    }
}
