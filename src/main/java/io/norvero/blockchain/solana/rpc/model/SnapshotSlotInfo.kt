/*
 * Holds full and incremental snapshot slots, where incremental may be null.
 */
package io.norvero.blockchain.solana.rpc.model

import java.math.BigDecimal

public data class SnapshotSlotInfo(val full: BigDecimal, val incremental: BigDecimal?)
