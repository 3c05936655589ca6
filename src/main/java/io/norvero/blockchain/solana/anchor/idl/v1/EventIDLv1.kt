package io.norvero.blockchain.solana.anchor.idl.v1

/**
 * @property name Name of the event
 * @property fields Event field list
 */
public data class EventIDLv1(val name: String, val fields: List<EventFieldIDLv1>)
