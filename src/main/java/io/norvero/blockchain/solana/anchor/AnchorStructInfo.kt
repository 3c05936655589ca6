/*
 * Describes an Anchor struct's total size and per-field byte offsets.
 */
package io.norvero.blockchain.solana.anchor

import kotlin.reflect.KProperty

interface AnchorStructInfo {
    val size: TypeSize
    fun getFieldOffset(field: KProperty<*>): TypeSize
}
