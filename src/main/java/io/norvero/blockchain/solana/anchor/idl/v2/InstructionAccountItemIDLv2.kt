package io.norvero.blockchain.solana.anchor.idl.v2

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Can be a single [InstructionAccountIDLv2] or some accounts as a [InstructionAccountsIDLv2].
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.DEDUCTION,
    defaultImpl = InstructionAccountIDLv2::class
)
/**
 * DEDUCTION picks the subtype by which properties are present: a nested "accounts" list marks a
 * group, otherwise a single account is assumed.
 */
@JsonSubTypes(
    JsonSubTypes.Type(InstructionAccountIDLv2::class),
    JsonSubTypes.Type(InstructionAccountsIDLv2::class),
)
sealed interface InstructionAccountItemIDLv2
