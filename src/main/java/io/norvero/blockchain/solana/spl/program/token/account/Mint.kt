package io.norvero.blockchain.solana.spl.program.token.account

import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryOptional
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.token.UnifiedMint

/**
 * ## Account Type: `Mint`
 *
 * This type is an implementation of the [UnifiedMint] type for the standard
 * `Mint` account type within the SPL Token program.
 *
 * A `Mint` defines a specific type of token, its supply, and its mint authority.
 * A `Mint` account carries meta-data about a token type, but does _not_ carry any
 * information about a _holder_ of that token type.
 *
 * You can think of the `Mint` as defining a type of currency, much like a national mint defines a
 * currency and its denominations:
 *  - The `Mint` defines its currency-type (i.e., `address`)
 *  - The `Mint` determines how much of its currency is in circulation (i.e., `supply`)
 *  - The `Mint` defines standards for the denominations of its currency (i.e., `decimals`)
 *  - An address referenced in the `Mint` is authorized to mint new units into the supply (i.e., `authority`)
 *
 */
public data class Mint internal constructor(
    override val address: Address,
    override val timestamp: ChainTimestamp,
    override val authority: Address?,
    override val supply: ULong,
    override val decimals: Int,
    override val isInitialized: Boolean,
    override val freezeAuthority: Address?,
) : UnifiedMint,
    AccountDecoder<Mint> by Companion {
    /**
     * The classic Token program has no extension data, so this list is always empty.
     */
    override val extensions: List<Extension> = emptyList()
    /**
     * Every Mint decoded here reports the classic Token program as its owner, regardless of which
     * program owns the account.
     */
    override val programID: Address = TokenProgram.programID

    public companion object : AccountDecoder<Mint> {
        override fun decodeAccount(account: AccountInfo): Mint {
            // Fields are read strictly in on-chain layout order, so reordering any read shifts
            // every following field and misdecodes the account.
            val reader = account.reader()
            // Each authority is a fixed-width optional, so it consumes the same number of bytes
            // whether or not an address is present.
            val mintAuthority = reader.readValue(FixedSizeBinaryOptional(Address))
            val supply = reader.readUInt64()
            // Decimals is a single byte, so its value always fits the Int it is stored in.
            val decimals = reader.readByte().toInt()
            val isInitialized = reader.readBoolean()
            val freezeAuthority = reader.readValue(FixedSizeBinaryOptional(Address))

            return Mint(
                account.address,
                account.timestamp,
                mintAuthority,
                supply,
                decimals,
                isInitialized,
                freezeAuthority,
            )
        }
    }
}
