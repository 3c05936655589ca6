/*
 * Maps each primitive type name to the Kotlin or Java class that generated code refers to through
 * a DSL class reference.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.codegen.DSL

object Primitives {
    val BOOLEAN = DSL.ClassReference("kotlin", "Boolean")

    val U8 = DSL.ClassReference("kotlin", "UByte")
    val I8 = DSL.ClassReference("kotlin", "Byte")

    /**
     * U16 and I16 both map to Int, so the unsigned 16-bit kind gets no unsigned Kotlin type.
     */
    val U16 = DSL.ClassReference("kotlin", "Int")
    val I16 = DSL.ClassReference("kotlin", "Int")

    val U32 = DSL.ClassReference("kotlin", "UInt")
    val I32 = DSL.ClassReference("kotlin", "Int")

    val U64 = DSL.ClassReference("kotlin", "ULong")
    val I64 = DSL.ClassReference("kotlin", "Long")

    /**
     * All 128- and 256-bit integers, signed or unsigned, share BigInteger.
     */
    val U128 = DSL.ClassReference("java.math", "BigInteger")
    val I128 = DSL.ClassReference("java.math", "BigInteger")

    val U256 = DSL.ClassReference("java.math", "BigInteger")
    val I256 = DSL.ClassReference("java.math", "BigInteger")

    val F32 = DSL.ClassReference("kotlin", "Float")
    val F64 = DSL.ClassReference("kotlin", "Double")

    val BYTES = DSL.ClassReference("kotlin", "ByteArray")
    val STRING = DSL.ClassReference("kotlin", "String")

    /**
     * Addresses map to the project's own Address class rather than a kotlin type.
     */
    val ADDRESS = DSL.ClassReference("io.norvero.blockchain.solana.core", "Address")
}
