package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Event

/**
 * Contains details about a user/program transaction.
 */
public data class ProgramInvocationLog(
    val programID: Address,
    val success: Boolean?,
    val computeUsed: UsedCompute?,
    val entries: List<LogEntry>,
) {
    /**
     * Recursively collect, flatten, and return all events in the log, including those in inner calls.
     */
    public val allEvents: List<Event>
        get() {
            val outerEvents = entries.filterIsInstance<LogEvent>().map { it.event }
            // Recursion descends through every nested InnerCall with no depth limit, so the cost
            // grows with the size of the whole call tree.
            val innerCallEvents = entries.filterIsInstance<InnerCall>()
                .flatMap { it.call.allEvents }

            // Outer events come first, then inner-call events in entry order, so events are not
            // interleaved in the order they were logged. An empty entry list yields an empty
            // result.
            return outerEvents + innerCallEvents
        }

    public sealed interface LogEntry
    public class LogMessage(public val value: String) : LogEntry
    public class LogEvent(public val event: Event) : LogEntry
    public class InnerCall(public val call: ProgramInvocationLog) : LogEntry
    public data class UsedCompute(val used: Long, val limit: Long)
}
