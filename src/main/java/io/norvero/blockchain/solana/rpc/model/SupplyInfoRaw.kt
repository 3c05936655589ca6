/*
 * Holds the same supply figures and account addresses as SupplyInfo, but with no chain timestamp.
 */
package io.norvero.blockchain.solana.rpc.model

import io.norvero.blockchain.solana.core.Address
import java.math.BigDecimal

public data class SupplyInfoRaw(
    val circulating: BigDecimal,
    val nonCirculating: BigDecimal,
    val nonCirculatingAccounts: List<Address>,
    val total: BigDecimal
)
