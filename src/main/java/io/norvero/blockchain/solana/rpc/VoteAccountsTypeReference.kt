/*
 * Lets Jackson map the value onto VoteAccountsInfoRaw through this TypeReference subclass.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.VoteAccountsInfoRaw

internal class VoteAccountsTypeReference : TypeReference<VoteAccountsInfoRaw>()
