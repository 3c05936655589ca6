package io.norvero.blockchain.solana.util

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Equals 2^64: 2 × (2^63 − 1) + 2.
 */
private val COMPLEMENT: BigInteger =
    BigInteger.valueOf(Long.MAX_VALUE)
        .multiply(BigInteger.valueOf(2))
        .add(BigInteger.valueOf(2))

val ULONG_MAX_VALUE_BIGINTEGER: BigInteger = ULong.MAX_VALUE.toBigInteger()

/** Converts this unsigned long to a [BigInteger] with the same numeric value. */
public fun ULong.toBigInteger(): BigInteger {
    val ldata = this.toLong()
    return if (ldata >= 0) {
        BigInteger.valueOf(ldata)
    } else {
        // Undoes the sign reinterpretation: -1L becomes 2^64 − 1.
        COMPLEMENT.add(BigInteger.valueOf(ldata))
    }
}

/** Converts this [BigInteger] to an unsigned long. */
public fun BigInteger.toULong(): ULong {
    // Keeps only the low 64 bits.
    return this.toLong().toULong()
}

public fun ULong.toBigDecimal(): BigDecimal = BigDecimal(toBigInteger())

public fun BigDecimal.toULong(): ULong = this.toBigInteger().toULong()

/** Lower-case hex of the bytes. */
public fun ByteArray.hexEncode(): String = joinToString("") { "%02x".format(it) }
