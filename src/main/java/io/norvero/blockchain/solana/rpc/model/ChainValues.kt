package io.norvero.blockchain.solana.rpc.model

/** An amount of lamports. */
typealias Lamport = ULong

/** A size in bytes, such as an account's space. */
typealias BinarySize = ULong

/** A slot number. */
typealias ChainSlot = Long

/** A block time, in seconds since the Unix epoch. */
typealias Timestamp = Long
