/*
 * Turns a classic token account's raw bytes into an immutable record that implements the unified
 * token-account interface. The companion does the decoding: it takes the address and timestamp
 * from the AccountInfo and reads every other field from the account's reader in sequence. The
 * class hands its own decoder role to the companion, so an instance and the type decode the same
 * way.
 */
package io.norvero.blockchain.solana.spl.program.token.account

import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryOptional
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.token.TokenAccountState
import io.norvero.blockchain.solana.spl.token.UnifiedTokenAccount

data class TokenAccount private constructor(
    override val address: Address,
    override val timestamp: ChainTimestamp,
    override val mint: Address,
    override val owner: Address,
    override val amount: ULong,
    override val delegate: Address?,
    override val state: TokenAccountState,
    override val rentRequiredForNative: ULong?,
    override val delegatedAmount: ULong,
    override val closeAuthority: Address?
) : UnifiedTokenAccount, AccountDecoder<TokenAccount> by Companion {
    /**
     * This account type never carries extension data, so callers always get an empty list here.
     */
    override val extensions = emptyList<Extension>()

    companion object : AccountDecoder<TokenAccount> {
        const val BASE_TOKEN_ACCOUNT_SIZE = 165L

        // Fields are read in the order of the on-chain account layout.
        override fun decodeAccount(account: AccountInfo): TokenAccount = with(account.reader()) {
            // The reads run in the same order as the constructor parameters. Swapping the two
            // Address reads would still compile but would swap mint and owner.
            TokenAccount(
                account.address,
                account.timestamp,
                readValue(Address),
                readValue(Address),
                readUInt64(),
                readValue(FixedSizeBinaryOptional(Address)),
                readValue(TokenAccountState),
                readValue(FixedSizeBinaryOptional(PrimitiveValueCodec.UInt64Codec)),
                readUInt64(),
                readValue(FixedSizeBinaryOptional(Address))
            )
        }
    }
}
