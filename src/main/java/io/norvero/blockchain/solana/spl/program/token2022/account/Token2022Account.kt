/*
 * Decodes a Token-2022 token account from raw account data into an immutable value that implements
 * UnifiedTokenAccount. The companion's decodeAccount parses the fields in sequence from a single
 * reader. Every instance delegates AccountDecoder to that companion, so decoding is reachable from
 * the type or from any instance.
 */
package io.norvero.blockchain.solana.spl.program.token2022.account

import io.norvero.blockchain.solana.bincodec.FixedSizeBinaryOptional
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.program.token2022.extension.ExtensionListCodec
import io.norvero.blockchain.solana.spl.token.TokenAccountState
import io.norvero.blockchain.solana.spl.token.UnifiedTokenAccount

/**
 * Address and timestamp come from the AccountInfo itself, and every other field is parsed from its
 * data bytes.
 */
data class Token2022Account(
    override val address: Address,
    override val timestamp: ChainTimestamp,
    override val mint: Address,
    override val owner: Address,
    override val amount: ULong,
    override val delegate: Address?,
    override val state: TokenAccountState,
    override val rentRequiredForNative: ULong?,
    override val delegatedAmount: ULong,
    override val closeAuthority: Address?,
    override val extensions: List<Extension>
) : UnifiedTokenAccount, AccountDecoder<Token2022Account> by Companion {

    companion object : AccountDecoder<Token2022Account> {

        /**
         * The size of the base form of a token account (165 bytes)
         */
        const val BASE_TOKEN_ACCOUNT_SIZE = 165L

        /**
         * Kotlin evaluates named arguments in the order they are written, and the reader advances
         * past each value it reads. Reordering the arguments below would therefore misalign every
         * later field.
         */
        override fun decodeAccount(account: AccountInfo): Token2022Account {
            val reader = account.reader()
            // Delegate, rentRequiredForNative and closeAuthority are read through
            // FixedSizeBinaryOptional, which is why they are nullable. Extensions come last, so
            // ExtensionListCodec reads whatever follows the fixed fields.
            return Token2022Account(
                address = account.address,
                timestamp = account.timestamp,
                mint = reader.readValue(Address),
                owner = reader.readValue(Address),
                amount = reader.readUInt64(),
                delegate = reader.readValue(FixedSizeBinaryOptional(Address)),
                state = reader.readValue(TokenAccountState),
                rentRequiredForNative = reader.readValue(FixedSizeBinaryOptional(PrimitiveValueCodec.UInt64Codec)),
                delegatedAmount = reader.readUInt64(),
                closeAuthority = reader.readValue(FixedSizeBinaryOptional(Address)),
                extensions = reader.readValue(ExtensionListCodec)
            )
        }
    }
}
