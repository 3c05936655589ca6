/*
 * Enumerates the primitive field types, each tied to an id string, with a map for looking up a
 * constant by its id.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

enum class TypePrimitiveIDLv2(val id: String) : TypeIDLv2 {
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
    PUBLIC_KEY("pubkey"),
    ;

    companion object {
        /**
         * Built once from entries; an unknown id such as "u512" gives null, and a duplicate id
         * would keep only the last constant.
         */
        val BY_VALUE = entries.associateBy { it.id }
    }
}
