/*
 * Converts a transaction's raw execution metadata, as deserialized from RPC JSON, into the domain
 * ExecutedTransactionMeta. toModel needs the Transaction the metadata belongs to, because token
 * balances and inner instructions name accounts only by index into transaction.accounts. Each
 * inner instruction is rebuilt as an UnknownProgramInstruction and handed to the TransactionParser
 * for decoding.
 */
package io.norvero.blockchain.solana.rpc.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.SOLMint
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.transaction.Transaction
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.token.toRealAmount

import org.bitcoinj.core.Base58

data class ExecutedTransactionMetaRaw(
    val err: JsonNode?,
    val fee: ULong,
    val preBalances: List<ULong>,
    val postBalances: List<ULong>,
    val preTokenBalances: List<ExecutedTransactionSPLTokenBalanceRaw>?,
    val postTokenBalances: List<ExecutedTransactionSPLTokenBalanceRaw>?,
    val innerInstructions: List<InnerCallsRaw>?,
    val loadedAddresses: ExecutedTransactionMeta.LoadedAddresses?,
    val logMessages: List<String>?,
    val rewards: List<ExecutedTransactionReward>?
) {
    /**
     * accountIndex points into the owning transaction's accounts list, and the JSON key programId
     * is bound to programID.
     */
    data class ExecutedTransactionSPLTokenBalanceRaw(
        val accountIndex: Int,
        val mint: Address,
        val owner: Address?,
        @JsonProperty("programId")
        val programID: Address?,
        val uiTokenAmount: UITokenAmount
    )

    /**
     * convertBalance reads only uiAmountString, so "1.5" becomes the BigDecimal 1.5.
     */
    data class UITokenAmount(
        val amount: String,
        val decimals: Int,
        val uiAmountString: String
    )

    /**
     * Suspends because parseInstruction is called for every inner instruction. Every account index
     * must fall inside transaction.accounts, or the lookup throws. Null token-balance or
     * inner-instruction lists stay null rather than becoming empty.
     */
    suspend fun toModel(transaction: Transaction, parser: TransactionParser): ExecutedTransactionMeta {
        return ExecutedTransactionMeta(
            err = err,
            fee = fee,
            preBalances = preBalances.map { SOLMint.toRealAmount(it) },
            postBalances = postBalances.map { SOLMint.toRealAmount(it) },
            preTokenBalances = preTokenBalances?.map { convertBalance(transaction, it) },
            postTokenBalances = postTokenBalances?.map { convertBalance(transaction, it) },
            innerCalls = innerInstructions?.map { innerCalls ->
                InnerCalls(
                    callingInstructionIndex = innerCalls.index,
                    instructions = innerCalls.instructions.map { inner ->
                        // Resolve the raw inner instruction against the transaction accounts, then let the parser decode it
                        val accounts = inner.accounts.map { transaction.accounts[it] }
                        // The data field arrives as Base58 text, and decoding yields the raw
                        // instruction bytes.
                        val data = Base58.decode(inner.data)
                        // The program is referenced by account index too, resolved against the
                        // same list as the instruction accounts.
                        val programID = transaction.accounts[inner.programIDIndex].address
                        val unknownProgramInstruction = UnknownProgramInstruction(programID, accounts, data)

                        parser.parseInstruction(unknownProgramInstruction)
                    }
                )
            },
            logMessages = logMessages,
            loadedAddresses = loadedAddresses,
            rewards = rewards
        )
    }

    private fun convertBalance(
        transaction: Transaction,
        balance: ExecutedTransactionSPLTokenBalanceRaw
    ): ExecutedTransactionTokenBalance {
        // Going through BigDecimal keeps the decimal string exact; a non-numeric string throws
        // NumberFormatException.
        return ExecutedTransactionTokenBalance(
            address = transaction.accounts[balance.accountIndex].address,
            owner = balance.owner,
            programID = balance.programID,
            mint = balance.mint,
            amount = balance.uiTokenAmount.uiAmountString.toBigDecimal()
        )
    }
}
