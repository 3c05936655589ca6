/*
 * Exception whose message names the consumer and the expected and actual identifier types; none of
 * these are kept as properties.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Identifier

class UnexpectedIdentifierTypeException(
    expectedType: Identifier.IdentifierType,
    actualType: Identifier.IdentifierType,
    consumer: String
) : Exception("Unexpected source identifier for $consumer: expected $expectedType, got $actualType")
