/*
 * Lets callers produce an instruction's bytes by writing into a BinaryWriter.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.bincodec.BinaryWriter

interface MethodWriter {
    fun buildMethod(builder: BinaryWriter.() -> Unit): ByteArray
}
