/*
 * Translates a parsed Anchor IDL in its v1 form into the model's ProgramDefinition, covering
 * instructions, accounts, defined types and events. processIDL is the entry point. Each section is
 * mapped on its own, and every nested element passes through constructIdentifier for its name and
 * constructType for its type. constructType recurses through composed types until it reaches
 * primitives or by-name references. The class holds no fields, and an account that uses an
 * unsupported feature throws, which aborts the whole translation.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.idl.v1.AccountDefinitionIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.AccountIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.AccountItemIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.AccountsIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.EnumVariantIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.EventIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.FieldIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.InstructionIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.ProgramIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeArray
import io.norvero.blockchain.solana.anchor.idl.v1.TypeCOption
import io.norvero.blockchain.solana.anchor.idl.v1.TypeComposedIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefined
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefinitionEnumIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefinitionIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefinitionKindIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefinitionStructIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeDefinitionTypeIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeGeneric
import io.norvero.blockchain.solana.anchor.idl.v1.TypeIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.TypeList
import io.norvero.blockchain.solana.anchor.idl.v1.TypeOption
import io.norvero.blockchain.solana.anchor.idl.v1.TypePrimitiveIDLv1
import io.norvero.blockchain.solana.anchor.model.Account
import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.AccountReferenceItem
import io.norvero.blockchain.solana.anchor.model.AccountReferenceMultiple
import io.norvero.blockchain.solana.anchor.model.Docs
import io.norvero.blockchain.solana.anchor.model.Event
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierVersion
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition
import io.norvero.blockchain.solana.anchor.model.TypeDefinition
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
import io.norvero.blockchain.solana.anchor.model.type.DefinedType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.EnumVariantDefType
import io.norvero.blockchain.solana.anchor.model.type.EventField
import io.norvero.blockchain.solana.anchor.model.type.Field
import io.norvero.blockchain.solana.anchor.model.type.ListType
import io.norvero.blockchain.solana.anchor.model.type.OptionType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.ReferencedType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.anchor.model.type.Type
import io.norvero.blockchain.solana.core.Address

class IDLv1Processor {
    /**
     * Null optional sections (types, accounts, events) become empty lists, while instructions is
     * mapped directly. Sections are processed in the order types, accounts, instructions, events,
     * so an exception in one section means later sections are never reached.
     */
    fun processIDL(idl: ProgramIDLv1, address: Address): ProgramDefinition {
        val definedTypes = idl.types?.map { processDefinedType(it) } ?: listOf()
        val accounts = idl.accounts?.map { processAccount(it) } ?: listOf()
        val instructions = idl.instructions.map { processInstruction(it) }
        val events = idl.events?.map { processEvent(it) } ?: listOf()

        // PROGRAM_NAME is not snake-cased, so the canonical program name equals the IDL spelling.
        return ProgramDefinition(
            name = constructIdentifier(idl.name, IdentifierType.PROGRAM_NAME),
            address = address,
            instructions = instructions,
            accounts = accounts,
            definedTypes = definedTypes,
            events = events,
            errors = listOf(),
            constants = listOf(),
        )
    }

    /**
     * Defined types are named as CLASS_NAME, so their canonical name is the raw IDL name. The IDL
     * kind alone decides whether the result is a struct, an enum or an alias.
     */
    private fun processDefinedType(idl: TypeDefinitionIDLv1): TypeDefinition {
        val docs = Docs.from(idl.docs)
        return TypeDefinition(
            name = constructIdentifier(idl.name, IdentifierType.CLASS_NAME),
            docs = docs,
            type = constructTypeKind(idl.type),
        )
    }

    /**
     * The account body goes straight to constructTypeStruct, so every account produced here is a
     * StructDefType whose fields are snake-cased.
     */
    private fun processAccount(idl: AccountDefinitionIDLv1): Account {
        return Account(
            name = constructIdentifier(idl.name, IdentifierType.CLASS_NAME),
            docs = Docs.from(idl.docs),
            type = constructTypeStruct(idl.type),
        )
    }

    /**
     * Top-level account items start with an empty path, and only nested groups extend it. returns
     * stays null when the IDL declares no return type.
     */
    private fun processInstruction(idl: InstructionIDLv1): Instruction {
        return Instruction(
            name = constructIdentifier(idl.name, IdentifierType.METHOD_NAME),
            docs = Docs.from(idl.docs),
            accounts = idl.accounts.map { constructAccountReference(it, listOf()) },
            arguments = idl.args.map { constructField(it) },
            returns = idl.returns?.let { constructType(it) },
        )
    }

    /**
     * Each field's index flag from the IDL is carried over unchanged as indexed. Field names are
     * treated as FIELD_NAME, so they are snake-cased like instruction arguments.
     */
    private fun processEvent(event: EventIDLv1): Event {
        return Event(
            name = constructIdentifier(event.name, IdentifierType.CLASS_NAME),
            fields = event.fields.map {
                EventField(
                    name = constructIdentifier(it.name, IdentifierType.FIELD_NAME),
                    type = constructType(it.type),
                    indexed = it.index,
                )
            },
        )
    }

    /**
     * source always keeps the IDL string untouched, while canonical depends on the identifier
     * type. Every identifier built here is tagged V1.
     */
    private fun constructIdentifier(value: String, type: IdentifierType): Identifier {
        return Identifier(
            source = value,
            canonical = when (type) {
                IdentifierType.CLASS_NAME, IdentifierType.PROGRAM_NAME -> value
                // The when has no else branch, so adding an IdentifierType constant stops
                // compilation until it is assigned one of these two naming rules.
                IdentifierType.METHOD_NAME, IdentifierType.FIELD_NAME -> value.toSnakeCase()
            },
            type = type,
            version = IdentifierVersion.V1,
        )
    }

    /**
     * With no else branch, each new subtype of the IDL definition kind must get a branch here
     * before the code compiles.
     */
    private fun constructTypeKind(idl: TypeDefinitionKindIDLv1): DefinedType {
        return when (idl) {
            is TypeDefinitionStructIDLv1 -> constructTypeStruct(idl)
            is TypeDefinitionEnumIDLv1 -> constructTypeEnum(idl)
            is TypeDefinitionTypeIDLv1 -> constructTypeAlias(idl)
        }
    }

    private fun constructTypeStruct(idl: TypeDefinitionStructIDLv1): DefinedType {
        return StructDefType(idl.fields.map { constructField(it) })
    }

    private fun constructTypeEnum(idl: TypeDefinitionEnumIDLv1): DefinedType {
        return EnumDefType(variants = idl.variants.map { constructEnumVariant(it) })
    }

    private fun constructTypeAlias(idl: TypeDefinitionTypeIDLv1): DefinedType {
        return AliasedDefType(underlying = constructType(idl.alias))
    }

    private fun constructField(idl: FieldIDLv1): Field {
        return Field(
            name = constructIdentifier(idl.name, IdentifierType.FIELD_NAME),
            docs = Docs.from(idl.docs),
            value = constructType(idl.type)
        )
    }

    /**
     * A null field list, meaning a unit variant, yields no fields. Entries given as bare types
     * receive synthesized names from their position and empty docs. The index counts every entry,
     * named ones included, so for fields [named a, u64] the u64 becomes field1 with type U64.
     */
    private fun constructEnumVariant(idl: EnumVariantIDLv1): EnumVariantDefType {
        return EnumVariantDefType(
            name = constructIdentifier(idl.name, IdentifierType.CLASS_NAME),
            fields = idl.fields?.mapIndexed { idx, f ->
                when (f) {
                    is FieldIDLv1 -> constructField(f)
                    is TypeIDLv1 -> Field(
                        name = constructIdentifier("field$idx", IdentifierType.FIELD_NAME),
                        docs = Docs(),
                        value = constructType(f),
                    )
                }
            } ?: listOf(),
        )
    }

    /**
     * path lists the enclosing account-group names, outermost first. It is empty for accounts
     * declared directly on the instruction.
     */
    private fun constructAccountReference(idl: AccountItemIDLv1, path: List<Identifier>): AccountReferenceItem {
        return when (idl) {
            is AccountIDLv1 -> {
                // Accounts that declare a PDA are rejected with IllegalArgumentException rather
                // than translated, so one such account makes the whole processIDL call fail; the
                // reference therefore never carries a pda.
                if (idl.pda != null) {
                    throw IllegalArgumentException("IDLv1 PDAs are not supported yet")
                }
                // Both a null and an empty relations list pass this check; only a non-empty list
                // throws.
                if (!idl.relations.isNullOrEmpty()) {
                    throw IllegalArgumentException("IDLv1 relations are not supported yet")
                }
                // A missing isOptional is treated as false. relations is always empty here,
                // because any account that declares relations has already been rejected above.
                AccountReference(
                    name = constructIdentifier(idl.name, IdentifierType.FIELD_NAME),
                    path = path,
                    writable = idl.isMut,
                    signer = idl.isSigner,
                    optional = idl.isOptional ?: false,
                    docs = Docs.from(idl.docs),
                    relations = listOf(),
                )
            }

            is AccountsIDLv1 -> {
                // A group named swap at top level holding a group named pool gives swap's members
                // the path [swap] and pool's members the path [swap, pool]. The group references
                // themselves store no path; only leaf accounts record one.
                val name = constructIdentifier(idl.name, IdentifierType.FIELD_NAME)
                val innerPath = path + listOf(name)

                AccountReferenceMultiple(
                    name = name,
                    references = idl.accounts.map { constructAccountReference(it, innerPath) },
                )
            }
        }
    }

    /**
     * Recursion depth follows the nesting depth of the IDL type, since each composed wrapper calls
     * back into this method for its inner type.
     */
    private fun constructType(idl: TypeIDLv1): Type {
        return when (idl) {
            is TypePrimitiveIDLv1 -> mapPrimitive(idl)
            is TypeComposedIDLv1 -> constructComposedType(idl)
        }
    }

    /**
     * Each IDL primitive maps one-to-one onto the model primitive of the same name. With no else
     * branch, a new IDL primitive must be mapped here before the code compiles.
     */
    private fun mapPrimitive(idl: TypePrimitiveIDLv1): Type {
        return when (idl) {
            TypePrimitiveIDLv1.BOOLEAN -> PrimitiveType.BOOLEAN
            TypePrimitiveIDLv1.U8 -> PrimitiveType.U8
            TypePrimitiveIDLv1.I8 -> PrimitiveType.I8
            TypePrimitiveIDLv1.U16 -> PrimitiveType.U16
            TypePrimitiveIDLv1.I16 -> PrimitiveType.I16
            TypePrimitiveIDLv1.U32 -> PrimitiveType.U32
            TypePrimitiveIDLv1.I32 -> PrimitiveType.I32
            TypePrimitiveIDLv1.U64 -> PrimitiveType.U64
            TypePrimitiveIDLv1.I64 -> PrimitiveType.I64
            TypePrimitiveIDLv1.U128 -> PrimitiveType.U128
            TypePrimitiveIDLv1.I128 -> PrimitiveType.I128
            TypePrimitiveIDLv1.U256 -> PrimitiveType.U256
            TypePrimitiveIDLv1.I256 -> PrimitiveType.I256
            TypePrimitiveIDLv1.F32 -> PrimitiveType.F32
            TypePrimitiveIDLv1.F64 -> PrimitiveType.F64
            TypePrimitiveIDLv1.BYTES -> PrimitiveType.BYTES
            TypePrimitiveIDLv1.STRING -> PrimitiveType.STRING
            TypePrimitiveIDLv1.PUBLIC_KEY -> PrimitiveType.PUBLIC_KEY
        }
    }

    /**
     * Wrappers are rebuilt from the outside in. For example, an option of a vec of u8 becomes
     * OptionType(ListType(U8)). An array keeps its size exactly as the IDL gives it. A defined
     * type becomes a ReferencedType holding only a CLASS_NAME identifier, and its name is not
     * checked against the program's defined types here.
     */
    private fun constructComposedType(idl: TypeComposedIDLv1): Type {
        return when (idl) {
            is TypeArray -> ArrayType(
                element = constructType(idl.array.type),
                size = idl.array.size,
            )

            is TypeCOption -> COptionType(constructType(idl.coption))
            is TypeDefined -> ReferencedType(constructIdentifier(idl.defined, IdentifierType.CLASS_NAME))
            is TypeGeneric -> TODO()
            is TypeList -> ListType(constructType(idl.vec))
            is TypeOption -> OptionType(constructType(idl.option))
        }
    }
}
