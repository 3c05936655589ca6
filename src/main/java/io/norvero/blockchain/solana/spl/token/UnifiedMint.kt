/*
 * Gives one mint view over both token programs and converts amounts between raw integer units and
 * decimal values. decodeMint picks the decoder from the account owner, and the conversion helpers
 * scale by the mint's decimals and reject negative input.
 */
package io.norvero.blockchain.solana.spl.token

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.InvalidTokenAmountException
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.spl.program.token.account.Mint
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token2022.account.Mint2022
import io.norvero.blockchain.solana.spl.program.token2022.extension.Extension
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.util.toBigDecimal
import io.norvero.blockchain.solana.util.toULong
import java.math.BigDecimal

interface UnifiedMint {
    val address: Address
    val timestamp: ChainTimestamp
    val authority: Address?
    val supply: ULong
    val decimals: Int
    val isInitialized: Boolean
    val freezeAuthority: Address?
    val programID: Address
    val extensions: List<Extension>
}

/**
 * Shifts the decimal point left by decimals, so with 6 decimals a raw 1500000 becomes 1.500000.
 */
fun UnifiedMint.toRealAmount(value: ULong) = value
    .toBigDecimal()
    .scaleByPowerOfTen(-decimals)

fun UnifiedMint.toRawAmountExact(value: BigDecimal): ULong {
    if (value.signum() == -1) throw InvalidTokenAmountException("Token amount must be non-negative")

    // With 6 decimals, 1.5 scales to 1500000 and strips to 1.5E+6 (scale -5), which passes;
    // 1.0000001 leaves 1000000.1 (scale 1), which throws below.
    val scaledValue = value.scaleByPowerOfTen(decimals).stripTrailingZeros()

    if (scaledValue.scale() > 0) {
        throw InvalidTokenAmountException("Can't convert token amount: precision exceeded. Value: $value, precision: $decimals")
    }

    return scaledValue.toULong()
}

/**
 * Scales the same way but skips the precision check, so any fractional remainder goes straight to
 * toULong.
 */
fun UnifiedMint.toRawAmountTruncated(value: BigDecimal): ULong {
    if (value.signum() == -1) throw InvalidTokenAmountException("Token amount must be non-negative")

    val scaledValue = value.scaleByPowerOfTen(decimals).stripTrailingZeros()
    return scaledValue.toULong()
}

/**
 * Returns the first extension of type T, or null if none matches; reified T allows the runtime
 * type test.
 */
inline fun <reified T : Extension> UnifiedMint.findExtension(): T? = extensions.find { it is T } as T?

fun decodeMint(account: AccountInfo): UnifiedMint = when (account.owner) {
    // Chooses the decoder by the owning program, and any other owner throws a plain Exception.
    TokenProgram.programID -> Mint.decodeAccount(account)
    Token2022Program.programID -> Mint2022.decodeAccount(account)
    else -> throw Exception("Account ${account.address} doesn't belong to any token program")
}
