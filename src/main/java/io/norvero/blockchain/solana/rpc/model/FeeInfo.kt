/*
 * Pairs a fee amount with the timestamp that ChainTimestampable requires.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

data class FeeInfo(
    override val timestamp: ChainTimestamp,
    val fee: BigDecimal
) : ChainTimestampable
