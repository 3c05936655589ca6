@file:JvmName("SystemProgramKt")

package io.norvero.blockchain.solana.core.program.system.program

import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

/**
 * Each access creates a new SystemProgram over the same builder, so instructions added through
 * separate accesses still land in one bundle.
 */
val InstructionBundleBuilder.system: SystemProgram
    get() {
        return SystemProgram(this)
    }

/**
 * The companion object is the parser registered here, so every parser built this way shares it.
 */
fun TransactionParserBuilder.addSystemProgramParser() {
    addParser(SystemProgram)
}
