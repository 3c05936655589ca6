/*
 * Gives Jackson NodeVersionInfo as the type to deserialize into.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.NodeVersionInfo

internal class VersionTypeReference : TypeReference<NodeVersionInfo>()
