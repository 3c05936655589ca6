/*
 * Jackson type token whose subclass keeps the ClusterNodeInfo element type of the list.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

import io.norvero.blockchain.solana.rpc.model.ClusterNodeInfo

class ClusterNodesType : TypeReference<List<ClusterNodeInfo>?>()
