package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * An instruction's account, either a single [AccountIDLv1] or a named group [AccountsIDLv1]; a
 * nested "accounts" list marks a group.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.DEDUCTION,
    defaultImpl = AccountIDLv1::class
)
/**
 * Subtypes are told apart by which properties are present; unmatched shapes fall back to
 * AccountIDLv1.
 */
@JsonSubTypes(
    JsonSubTypes.Type(AccountIDLv1::class),
    JsonSubTypes.Type(AccountsIDLv1::class),
)
sealed interface AccountItemIDLv1
