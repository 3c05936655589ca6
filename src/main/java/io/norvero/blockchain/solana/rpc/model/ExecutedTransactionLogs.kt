/*
 * Holds one transaction's invocation logs; allEvents concatenates their events, in order, on each
 * access.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Event

data class ExecutedTransactionLogs(
    val logs: List<ProgramInvocationLog>
) {
    val allEvents: List<Event> get() = logs.flatMap(ProgramInvocationLog::allEvents)
}
