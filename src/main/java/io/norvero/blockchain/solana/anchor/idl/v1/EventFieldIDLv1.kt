package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * @property name Name of the event field
 * @property type Field data type
 * @property index If `true`, the field is indexed
 */
public data class EventFieldIDLv1(val name: String, val type: TypeIDLv1, val index: Boolean)
