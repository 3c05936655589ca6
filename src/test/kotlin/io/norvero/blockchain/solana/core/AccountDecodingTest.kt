package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactArrayCodec
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount
import io.norvero.blockchain.solana.core.program.system.account.NonceAccount
import io.norvero.blockchain.solana.core.program.system.program.SystemProgram
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token.account.Mint
import io.norvero.blockchain.solana.spl.program.token.account.TokenAccount
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token2022.account.Multisig2022
import io.norvero.blockchain.solana.spl.program.token2022.account.Token2022Account
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeAmount
import io.norvero.blockchain.solana.spl.program.token2022.extension.UnknownExtension
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.spl.token.TokenAccountState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AccountDecodingTest {
    private val owner = Address(ByteArray(32) { 7 })
    private val mint = Address(ByteArray(32) { 9 })

    private fun account(owner: Address, data: ByteArray) =
        AccountInfo(ChainTimestamp(1L), Address(ByteArray(32) { 1 }), data, false, 1UL, owner, 0UL, data.size.toULong())

    /** The 165-byte base of a token account: mint, owner, amount, no delegate, initialized, not native, no close authority. */
    private fun BinaryWriter.tokenAccountBase(amount: ULong) {
        writeValue(mint)
        writeValue(owner)
        writeUInt64(amount)
        fill(0, 36)
        writeByte(1)
        fill(0, 12)
        writeUInt64(0UL)
        fill(0, 36)
    }

    @Test
    fun `mint and token account`() {
        val mintData = BinaryWriter.buildData {
            writeInt32(1)
            writeValue(owner)
            writeUInt64(1_000UL)
            writeByte(6)
            writeByte(1)
            writeInt32(0)
            fill(0, 32)
        }
        val decodedMint = Mint.decodeAccount(account(TokenProgram.programID, mintData))
        assertEquals(owner, decodedMint.authority)
        assertEquals(1_000UL, decodedMint.supply)
        assertEquals(6, decodedMint.decimals)
        assertNull(decodedMint.freezeAuthority)

        val token = TokenAccount.decodeAccount(account(TokenProgram.programID, BinaryWriter.buildData { tokenAccountBase(55UL) }))
        assertEquals(mint, token.mint)
        assertEquals(owner, token.owner)
        assertEquals(55UL, token.amount)
        assertEquals(TokenAccountState.INITIALIZED, token.state)
    }

    @Test
    fun `Token-2022 account with extensions, the last one empty`() {
        val data = BinaryWriter.buildData {
            tokenAccountBase(5UL)
            writeByte(2)
            writeInt16(2)
            writeInt16(8)
            writeInt64(3L)
            writeInt16(7)
            writeInt16(0)
        }
        val decoded = Token2022Account.decodeAccount(account(Token2022Program.programID, data))
        assertEquals(5UL, decoded.amount)
        assertEquals(2, decoded.extensions.size)
        assertEquals(TransferFeeAmount(3L), decoded.extensions[0])
        assertEquals(7, (decoded.extensions[1] as UnknownExtension).originalID)
    }

    @Test
    fun `Token-2022 multisig holds eleven signers`() {
        val signers = List(11) { Address(ByteArray(32) { i -> (it + i).toByte() }) }
        val data = BinaryWriter.buildData {
            writeByte(2)
            writeByte(3)
            writeByte(1)
            signers.forEach { writeValue(it) }
        }
        val decoded = Multisig2022.decodeAccount(account(Token2022Program.programID, data))
        assertEquals(2, decoded.m)
        assertEquals(3, decoded.n)
        assertEquals(signers, decoded.signers)
    }

    @Test
    fun `nonce and lookup table accounts`() {
        val blockHash = BlockHash(ByteArray(32) { 3 })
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

        val tableData = BinaryWriter.buildData {
            writeInt32(1)
            writeUInt64(ULong.MAX_VALUE)
            writeUInt64(10UL)
            writeByte(0)
            writeByte(1)
            writeValue(owner)
            writeInt16(0)
            writeValue(mint)
            writeValue(owner)
        }
        val table = AddressLookupTableAccount.decodeAccount(account(SystemProgram.programID, tableData))
        assertEquals(owner, table.metadata.authority)
        assertEquals(listOf(mint, owner), table.addresses)
    }

    @Test
    fun `compact-u16 lengths switch form after 127 and 16383`() {
        val codec = CompactArrayCodec(PrimitiveValueCodec.ByteCodec)
        for ((count, prefix) in listOf(127 to 1, 128 to 2, 16383 to 2, 16384 to 3)) {
            val encoded = BinaryWriter.buildData { writeValue(List(count) { 0.toByte() }, codec) }
            assertEquals(count + prefix, encoded.size)
            assertEquals(count, BinaryReader(encoded).readValue(codec).size)
        }
    }
}
