package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * @see EnumVariantIDLv1
 * @see FieldIDLv1
 */
public sealed interface EnumVariantValueIDLv1
