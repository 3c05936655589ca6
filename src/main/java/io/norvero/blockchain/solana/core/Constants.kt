package io.norvero.blockchain.solana.core

import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token.account.Mint
import io.norvero.blockchain.solana.spl.token.Token
import io.norvero.blockchain.solana.spl.token.UnifiedMint

import java.time.Duration
import java.time.Instant

/**
 * The cluster native asset code.
 */
const val SOLANA_NATIVE_ASSET = "SOL"

/**
 * SysVar - Rent account
 */
val SYSVAR_RENT_PUBKEY = Address("SysvarRent111111111111111111111111111111111")

/**
 * SysVar - RecentBlockhashes account
 */
val SYSVAR_RECENT_BLOCKHASHES_PUBKEY =
    Address("SysvarRecentB1ockHashes11111111111111111111")

/**
 * The default SOL decimal precision.
 */
const val SOL_DECIMALS = 9

/**
 * Expected block iteration timing.
 */
const val EXPECTED_BLOCK_ITERATION_MILLIS = 400

/**
 * Lamports in SOL constant.
 */
const val LAMPORTS_PER_SOL = 1_000_000_000L

/**
 * Default transaction execution timeout.
 */
val DEFAULT_TRANSACTION_EXECUTION_TIMEOUT = Duration.ofSeconds(90L)

/**
 * Default assigned priority fee price for each transaction.
 */
val DEFAULT_TRANSACTION_PRIORITY_FEE_PRICE = 100_000L

/**
 * Compute unit limit paired with the priority fee price; 100,000 price over 200,000 units gives
 * the per-transaction priority fee.
 */
val DEFAULT_TRANSACTION_PRIORITY_FEE_UNITS = 200_000

/**
 * Solana native mint.
 */
val SOLMint: UnifiedMint = Mint(
    Address("So11111111111111111111111111111111111111112"),
    ChainTimestamp(0L, Instant.ofEpochMilli(0L)),
    null,
    0UL,
    SOL_DECIMALS,
    true,
    null
)

/**
 * NativeSol represented in the library [Token] model.
 */
val SOLToken = Token(SOLMint, SOLANA_NATIVE_ASSET, SOLANA_NATIVE_ASSET, "https://solana.com", null)
