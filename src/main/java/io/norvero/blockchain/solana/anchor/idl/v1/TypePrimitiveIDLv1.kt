/*
 * Lists the primitive IDL types, each with a string id, and a map to find one by id.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

enum class TypePrimitiveIDLv1(val id: String) : TypeIDLv1 {
    BOOLEAN("bool"),
    U8("u8"),
    I8("i8"),
    U16("u16"),
    I16("i16"),
    U32("u32"),
    I32("i32"),
    U64("u64"),
    I64("i64"),
    U128("u128"),
    I128("i128"),
    U256("u256"),
    I256("i256"),
    F32("f32"),
    F64("f64"),
    BYTES("bytes"),
    STRING("string"),
    PUBLIC_KEY("publicKey");

    /**
     * Each id is distinct, so the map holds one entry per constant; an unknown id gives null.
     */
    companion object {
        // Lookup of a primitive by its IDL id.
        val BY_VALUE = values().associateBy { it.id }
    }
}
