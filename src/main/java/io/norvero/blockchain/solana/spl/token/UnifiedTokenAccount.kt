/*
 * Gives one token account view over both token programs and decodes raw account info into it.
 * decodeTokenAccount chooses the decoder from the owning program ID, and findExtension searches
 * the decoded extensions by type.
 */
package io.norvero.blockchain.solana.spl.token

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token.account.TokenAccount
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token2022.account.Token2022Account
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

interface UnifiedTokenAccount {
    val address: Address
    val timestamp: ChainTimestamp
    val mint: Address
    val owner: Address
    val amount: ULong
    val delegate: Address?
    val state: TokenAccountState
    val rentRequiredForNative: ULong?
    val delegatedAmount: ULong
    val closeAuthority: Address?
    val extensions: List<Extension>
}

/**
 * Returns the first extension that is a T, or null if none matches.
 */
inline fun <reified T : Extension> UnifiedTokenAccount.findExtension(): T? = extensions.find { it is T } as T?

fun decodeTokenAccount(account: AccountInfo): UnifiedTokenAccount = when (account.owner) {
    // The dispatch mirrors decodeMint, so an owner outside both token programs throws a plain
    // Exception.
    TokenProgram.programID -> TokenAccount.decodeAccount(account)
    Token2022Program.programID -> Token2022Account.decodeAccount(account)
    else -> throw Exception("Account ${account.address} doesn't belong to any token program")
}
