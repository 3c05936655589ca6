/*
 * Bundles one program's name and address with every kind of definition it declares, held as
 * read-only lists.
 */
package io.norvero.blockchain.solana.anchor.model

import io.norvero.blockchain.solana.core.Address

data class ProgramDefinition(
    val name: Identifier,
    val address: Address,
    val instructions: List<Instruction>,
    val accounts: List<Account>,
    val definedTypes: List<TypeDefinition>,
    val events: List<Event>,
    val errors: List<Error>,
    val constants: List<Constant>
)
