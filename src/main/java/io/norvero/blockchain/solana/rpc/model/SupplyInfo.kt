/*
 * Timestamped supply figures: circulating, non-circulating and total amounts, plus the addresses
 * of non-circulating accounts.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address
import java.math.BigDecimal

public data class SupplyInfo(
    override val timestamp: ChainTimestamp,
    val circulating: BigDecimal,
    val nonCirculating: BigDecimal,
    val nonCirculatingAccounts: List<Address>,
    val total: BigDecimal
) : ChainTimestampable
