package io.norvero.blockchain.solana.rpc

import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder

// Runs the caller's builder block against the instruction bundle.
internal class BuildAndExecuteTransactionBundle(
    private val builder: suspend InstructionBundleBuilder.() -> Unit
) : suspend (InstructionBundleBuilder) -> Unit {
    /**
     * Adapts the stored builder so it can be passed where a suspending receiver block is expected;
     * runs it unchanged.
     */
    override suspend fun invoke(bundleInstructions: InstructionBundleBuilder) {
        // Calls the block once, with the given bundle as receiver; any exception or suspension
        // passes straight through.
        builder(bundleInstructions)
    }
}
