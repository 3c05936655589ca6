/*
 * Names Long as the Jackson target type through a TypeReference subclass.
 */
package io.norvero.blockchain.solana.rpc

import com.fasterxml.jackson.core.type.TypeReference

internal class TransactionCountTypeReference : TypeReference<Long>()
