package io.norvero.blockchain.solana.bincodec

import kotlin.experimental.and

/**
 * True only when every bit set in mask is also set in source. The infix and binds tighter than ==.
 */
internal fun checkBit(source: Byte, mask: Byte) = source and mask == mask
