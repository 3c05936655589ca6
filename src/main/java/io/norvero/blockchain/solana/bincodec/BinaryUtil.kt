package io.norvero.blockchain.solana.bincodec

import kotlin.experimental.and

/**
 * True only when every bit set in mask is also set in this byte. The infix and binds tighter than ==.
 */
internal fun Byte.checkBit(mask: Byte) = this and mask == mask
