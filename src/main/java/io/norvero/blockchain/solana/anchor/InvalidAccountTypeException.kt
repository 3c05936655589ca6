/*
 * Exception exposing the expected type name and the discriminator actually found, both also in its
 * message.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator

class InvalidAccountTypeException(
    val expectedType: String,
    val actualDiscriminator: Discriminator,
) :
    Exception("Expected type $expectedType but got type with discriminator $actualDiscriminator")
