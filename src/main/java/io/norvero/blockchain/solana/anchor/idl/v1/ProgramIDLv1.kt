/*
 * Top-level IDL v1 model. Only version, name and instructions are declared non-null; every other
 * section may be absent.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

data class ProgramIDLv1(
    val version: String,
    val name: String,
    val docs: List<String>?,
    val instructions: List<InstructionIDLv1>,
    val accounts: List<AccountDefinitionIDLv1>?,
    val types: List<TypeDefinitionIDLv1>?,
    val events: List<EventIDLv1>?,
    val errors: List<ErrorCodeIDLv1>?,
    val constants: List<ConstantIDLv1>?,
    val metadata: Any?,
)
