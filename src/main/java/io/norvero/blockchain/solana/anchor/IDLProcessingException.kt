/*
 * Bundles the errors from both the v1 and v2 IDL processing attempts into one exception.
 */
package io.norvero.blockchain.solana.anchor

data class IDLProcessingException(
    val v1Error: Throwable,
    val v2Error: Throwable,
) : Exception(
    "Can't process neither v1 or v2 IDL versions:\nIDLv1: ${v1Error.message}\nIDLv2:${v2Error.message}"
)
