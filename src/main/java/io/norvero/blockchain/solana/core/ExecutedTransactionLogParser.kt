/*
 * Turns a transaction's raw program log lines into a tree of per-program invocation records, each
 * holding its outcome, compute usage and entries. parseLogs works through a mutable copy of the
 * log messages from the front, and each line that opens an invocation starts parseInvocation.
 * parseInvocation keeps taking lines and recurses on nested invocations until a success or failure
 * line closes it. Every step removes from that one shared list, so nesting follows line order.
 * parseLine sorts each string into a private Line subtype, and data and log payloads are tried as
 * Base64 events through the injected TransactionParser before falling back to plain text.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.rpc.model.ExecutedTransaction
import io.norvero.blockchain.solana.rpc.model.ProgramInvocationLog
import java.util.Base64
import org.slf4j.LoggerFactory

class ExecutedTransactionLogParser(private val transactionParser: TransactionParser) {
    private val logger = LoggerFactory.getLogger(this::class.java)

    fun parseLogs(transaction: ExecutedTransaction): List<ProgramInvocationLog> {
        // The copy lets removeFirst consume lines without touching the transaction; missing meta
        // or log messages give an empty list.
        val rawLogs = transaction.meta?.logMessages?.toMutableList() ?: return emptyList()

        val logs = mutableListOf<ProgramInvocationLog>()
        try {
            while (rawLogs.isNotEmpty()) {
                val lineRoot = parseLine(rawLogs.removeFirst())
                // A null here means the log was truncated, so parsing stops and finished
                // invocations are kept.
                val inv = parseInvocation(transaction, lineRoot, rawLogs) ?: break
                logs.add(inv)
            }
        } catch (e: Throwable) {
            logger.warn("Failed to parse program log", e)
        }

        return logs
    }

    private fun parseInvocation(
        transaction: ExecutedTransaction,
        invocationLine: Line,
        rawLogs: MutableList<String>,
    ): ProgramInvocationLog? {
        if (invocationLine is LineLogTruncated) return null
        invocationLine as? LineInvocation ?: throw Exception("Invocation log must start with invocation, got ${invocationLine}")
        // Stays null if the lines run out or are truncated before a success or failure line.
        var success: Boolean? = null

        // Both are set together from one consumed line, so total is non-null whenever used is,
        // which the non-null assertion below relies on.
        var used: Long? = null
        var total: Long? = null

        val entries = mutableListOf<ProgramInvocationLog.LogEntry>()

        while (rawLogs.isNotEmpty()) {
            val rawLine = rawLogs.removeFirst()
            val line = parseLine(rawLine)

            when (line) {
                is LineUsage -> {
                    used = line.used
                    total = line.total
                }

                LineLogTruncated -> {
                    // Clearing the shared list also ends every enclosing loop, so each open
                    // invocation returns with success still null.
                    rawLogs.clear()
                    break
                }

                is LineData -> {
                    // For example, "Program data: AQID" is decoded and offered to the parser; if
                    // no event results, it is kept as the message "data: AQID".
                    val event = parseEvent(invocationLine.programID, line.data)
                    entries += event ?: ProgramInvocationLog.LogMessage("data: ${line.data}")
                }

                is LineMessage -> {
                    val event = parseEvent(invocationLine.programID, line.value)
                    entries += event ?: ProgramInvocationLog.LogMessage(line.value)
                }

                is LineFailure -> {
                    success = false
                    break
                }

                is LineInvocation -> {
                    // The nested call consumes lines up to its own success or failure; a null
                    // return discards this invocation too.
                    val log = parseInvocation(transaction, line, rawLogs) ?: return null
                    entries += ProgramInvocationLog.InnerCall(log)
                }

                is LineReturn -> {
                    entries += ProgramInvocationLog.LogMessage("return: ${line.value}")
                }

                is LineSuccess -> {
                    success = true
                    break
                }

                is LineUnknown -> {
                    entries += ProgramInvocationLog.LogMessage(line.data)
                }
            }
        }

        return ProgramInvocationLog(
            programID = invocationLine.programID,
            success = success,
            computeUsed = used?.let {
                ProgramInvocationLog.UsedCompute(
                    used = it,
                    limit = total!!,
                )
            },
            entries = entries,
        )
    }

    private fun parseEvent(
        programID: Address,
        data: String,
    ): ProgramInvocationLog.LogEvent? {
        // Text that is not valid Base64 yields null, so the caller keeps the raw text.
        val rawData = try {
            Base64.getDecoder().decode(data)
        } catch (t: Throwable) {
            return null
        }
        return transactionParser.parseEvent(programID, rawData)?.let { ProgramInvocationLog.LogEvent(it) }
    }

    private fun parseLine(raw: String): Line {
        if (raw == "Log truncated") return LineLogTruncated

        if (!raw.startsWith("Program ")) return LineUnknown(raw)

        val line = raw.removePrefix("Program ")

        // The limit of 2 keeps the rest intact: "log: a b" gives "log:" and "a b". A line with no
        // space throws at split[1].
        val split = line.split(" ", limit = 2)
        val first = split[0]
        val second = split[1]

        val parsed = when (first) {
            "log:" -> LineMessage(second)
            "data:" -> LineData(second)
            "return:" -> {
                val returnSplit = second.split(" ", limit = 2)
                // Expects "return: <address> <value>".
                LineReturn(Address(returnSplit[0]), returnSplit[1])
            }

            else -> null
        }

        if (parsed != null) return parsed

        // If the first word does not construct an Address, the line is kept as unknown without its
        // prefix.
        val programID = try {
            Address(first)
        } catch (t: Throwable) {
            return LineUnknown(line)
        }

        val secondSplit = second.split(" ")
        // "X invoke [2]" gives index 2, and "X consumed 1200 of 200000 compute units" gives used
        // 1200 and total 200000.
        return when (secondSplit[0]) {
            "invoke" -> LineInvocation(programID, secondSplit[1].trim('[', ']').toInt())
            "success" -> LineSuccess(programID)
            "failed:" -> LineFailure(programID, secondSplit.drop(1).joinToString(" "))
            "consumed" -> LineUsage(
                programID,
                used = secondSplit[1].toLong(),
                total = run {
                    require(secondSplit[2] == "of")
                    secondSplit[3].toLong()
                },
            )

            else -> LineUnknown(line)
        }
    }

    /**
     * A sealed hierarchy lets the when in parseInvocation cover every case; the payload-free
     * truncation marker is a single object.
     */
    private sealed class Line
    private data class LineInvocation(val programID: Address, val index: Int) : Line()
    private data class LineSuccess(val programID: Address) : Line()
    private data class LineFailure(val programID: Address, val message: String) : Line()
    private data class LineUsage(val programID: Address, val used: Long, val total: Long) : Line()
    private data class LineMessage(val value: String) : Line()
    private data class LineReturn(val programID: Address, val value: String) : Line()
    private data class LineData(val data: String) : Line()
    private data class LineUnknown(val data: String) : Line()
    private object LineLogTruncated : Line()
}
