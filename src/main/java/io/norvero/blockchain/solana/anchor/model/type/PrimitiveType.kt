/*
 * Fixed set of built-in leaf types, from booleans and sized integers to floats, bytes, strings and
 * public keys.
 */
package io.norvero.blockchain.solana.anchor.model.type

enum class PrimitiveType : Type {
    BOOLEAN,
    U8,
    I8,
    U16,
    I16,
    U32,
    I32,
    U64,
    I64,
    U128,
    I128,
    U256,
    I256,
    F32,
    F64,
    BYTES,
    STRING,
    PUBLIC_KEY
}
