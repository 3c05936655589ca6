/*
 * Jackson-bound metadata of an executed transaction: fee and balance lists before and after it,
 * plus nullable token balances, inner calls, log lines, loaded addresses and rewards.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.norvero.blockchain.solana.core.Address

import java.math.BigDecimal

data class ExecutedTransactionMeta(
    val err: JsonNode?,
    val fee: ULong,
    val preBalances: List<BigDecimal>,
    val postBalances: List<BigDecimal>,
    val preTokenBalances: List<ExecutedTransactionTokenBalance>?,
    val postTokenBalances: List<ExecutedTransactionTokenBalance>?,
    val innerCalls: List<InnerCalls>?,
    val logMessages: List<String>?,
    val loadedAddresses: LoadedAddresses?,
    val rewards: List<ExecutedTransactionReward>?,
) {
    data class LoadedAddresses(
        val writable: List<Address>,
        @JsonProperty(value = "readonly")
        val readOnly: List<Address>
    )
}
