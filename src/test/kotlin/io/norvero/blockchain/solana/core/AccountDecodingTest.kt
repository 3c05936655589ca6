/*
 * Builds bytes with BinaryWriter.buildData and reads them back with BinaryReader or
 * NonceAccount.decodeAccount, so writer and reader must agree on field order and widths. The tests
 * cover a nonce account, compact-u16 length prefixes at their size boundaries, and a Token-2022
 * extension list after a zeroed 165-byte base.
 */
package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactArrayCodec
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.program.system.account.NonceAccount
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token2022.extension.ExtensionListCodec
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeAmount
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class AccountDecodingTest {
    private val owner = Address(ByteArray(32) { 7 })

    /**
     * The last argument comes from data.size, so it always matches the bytes given.
     */
    private fun account(owner: Address, data: ByteArray) =
        AccountInfo(ChainTimestamp(1L), Address(ByteArray(32) { 1 }), data, false, 1UL, owner, 0UL, data.size.toULong())

    @Test
    fun `nonce account`() {
        val blockHash = BlockHash(ByteArray(32) { 3 })
        // Two 32-bit values of 1 come before the authority, the block hash and the 64-bit fee, and
        // together they must decode as INITIALIZED.
        val nonceData = BinaryWriter.buildData {
            writeInt32(1)
            writeInt32(1)
            writeValue(owner)
            writeValue(blockHash)
            writeUInt64(5_000UL)
        }
        val nonce = NonceAccount.decodeAccount(account(SystemProgram.programID, nonceData))
        assertEquals(NonceAccount.NonceState.INITIALIZED, nonce.state)
        assertEquals(owner, nonce.authority)
        assertEquals(blockHash, nonce.blockHash)
        assertEquals(5_000UL, nonce.lamportsPerSignature)
    }

    @Test
    fun `compact-u16 lengths switch form after 127 and 16383`() {
        val codec = CompactArrayCodec(PrimitiveValueCodec.ByteCodec)
        // Each prefix byte carries seven bits: 127 fits in one byte, 128 needs two, 16383 is the
        // largest two-byte length, and 16384 needs three.
        for ((count, prefix) in listOf(127 to 1, 128 to 2, 16383 to 2, 16384 to 3)) {
            val encoded = BinaryWriter.buildData { writeValue(List(count) { 0.toByte() }, codec) }
            // Each element is one byte, so 128 elements encode to 130 bytes.
            assertEquals(count + prefix, encoded.size)
            assertEquals(count, BinaryReader(encoded).readValue(codec).size)
        }
    }

    @Test
    fun `padding - extensions after a full 165-byte account base, fillTo the current position`() {
        val extensions = listOf(TransferFeeAmount(5L))
        val data = BinaryWriter.buildData { fill(0, 165); writeValue(extensions, ExtensionListCodec) }
        assertEquals(extensions, BinaryReader(data).readValue(ExtensionListCodec))
        // The position is already 1, so fillTo(0, 1) adds nothing.
        assertContentEquals(byteArrayOf(1), BinaryWriter.buildData { writeByte(1); fillTo(0, 1) })
    }
}
