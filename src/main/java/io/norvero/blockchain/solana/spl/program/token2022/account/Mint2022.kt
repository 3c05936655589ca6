/*
 * Decodes a Token-2022 mint account from raw AccountInfo bytes into a Mint2022 by reading the
 * fixed fields in sequence and then the extension list. The constructor is private, so outside
 * code obtains instances through decodeAccount. Each instance answers AccountDecoder calls by
 * delegating to the companion.
 */
package io.norvero.blockchain.solana.spl.program.token2022.account

import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryOptional
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.program.token2022.extension.ExtensionListCodec
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.spl.token.UnifiedMint

import kotlin.ULong

data class Mint2022 private constructor(
    override val address: Address,
    override val timestamp: ChainTimestamp,
    override val authority: Address?,
    override val supply: ULong,
    override val decimals: Int,
    override val isInitialized: Boolean,
    override val freezeAuthority: Address?,
    override val extensions: List<Extension>
) : UnifiedMint, AccountDecoder<Mint2022> by Companion {

    /**
     * Set on every instance to Token2022Program.programID, regardless of which program owns the
     * decoded account.
     */
    override val programID: Address = Token2022Program.programID

    companion object : AccountDecoder<Mint2022> {

        /**
         * Structure of a Mint account
         *
         * mintAuthority: Address?
         * supply: uint64
         * decimals: uint8
         * isInitialized: bool
         * freezeAuthority: Address?
         * extensions: List<Extension>
         *
         */
        override fun decodeAccount(account: AccountInfo): Mint2022 {
            // A single reader is consumed in order, so the argument order below must match the
            // byte layout; moving one field would shift every later read.
            val reader = account.reader()
            return Mint2022(
                address = account.address,
                timestamp = account.timestamp,
                authority = reader.readValue(FixedSizeBinaryOptional(Address.Companion)),
                supply = reader.readUInt64(),
                decimals = reader.readByte().toInt(),
                isInitialized = reader.readBoolean(),
                freezeAuthority = reader.readValue(FixedSizeBinaryOptional(Address.Companion)),
                extensions = reader.readValue(ExtensionListCodec)
            )
        }
    }
}
