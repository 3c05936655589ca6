/*
 * Converts a parsed version-2 Anchor IDL into the program model returned as a ProgramDefinition.
 * processIDLv2 builds the defined types first, because accounts and events do not carry their own
 * layout: they look up a defined type by name and reuse its structure. Instructions, fields, enum
 * variants and PDA seeds are translated on their own, through constructType and constructField,
 * which call each other recursively down nested types. Every name becomes an Identifier tagged V2
 * through constructIdentifier, so lookups only match names built the same way. The class holds no
 * state, so one instance can process any number of IDLs.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.idl.v2.AccountIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.ArrayLengthValue
import io.norvero.blockchain.solana.anchor.idl.v2.DefinedFieldIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.EnumVariantIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.EventIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.FieldIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.InstructionAccountIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.InstructionAccountItemIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.InstructionAccountsIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.InstructionIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.PDAIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.ProgramIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.SeedAccountIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.SeedArgumentIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.SeedConstIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.SeedIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeArray
import io.norvero.blockchain.solana.anchor.idl.v2.TypeCOption
import io.norvero.blockchain.solana.anchor.idl.v2.TypeComposedIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefined
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefinitionEnumIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefinitionIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefinitionKindIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefinitionStructIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeDefinitionTypeIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeGeneric
import io.norvero.blockchain.solana.anchor.idl.v2.TypeIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeList
import io.norvero.blockchain.solana.anchor.idl.v2.TypeOption
import io.norvero.blockchain.solana.anchor.idl.v2.TypePrimitiveIDLv2
import io.norvero.blockchain.solana.anchor.model.Account
import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.AccountReferenceItem
import io.norvero.blockchain.solana.anchor.model.AccountReferenceMultiple
import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.Docs
import io.norvero.blockchain.solana.anchor.model.Event
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType.CLASS_NAME
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType.FIELD_NAME
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType.METHOD_NAME
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType.PROGRAM_NAME
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierVersion
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition
import io.norvero.blockchain.solana.anchor.model.TypeDefinition
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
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

class IDLv2Processor {
    /**
     * Optional IDL sections (types, accounts, events) become empty lists when absent, while
     * instructions must be present; the last two constructor arguments are always empty here.
     */
    fun processIDLv2(idl: ProgramIDLv2, address: Address): ProgramDefinition {
        // Must run before accounts and events, since both resolve their layout against this list
        // and throw when a name is not found in it.
        val definedTypes = idl.types?.map { processDefinedType(it) } ?: emptyList()
        val accounts = idl.accounts?.map { processAccount(it, definedTypes) } ?: emptyList()
        val instructions = idl.instructions.map { processInstruction(it) }
        val events = idl.events?.map { processEvent(it, definedTypes) } ?: emptyList()

        return ProgramDefinition(
            constructIdentifier(idl.metadata.name, PROGRAM_NAME),
            address,
            instructions,
            accounts,
            definedTypes,
            events,
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Turns one named type into a TypeDefinition, keeping its docs and translating its struct,
     * enum or alias body.
     */
    private fun processDefinedType(idl: TypeDefinitionIDLv2): TypeDefinition {
        val docs = Docs.from(idl.docs)
        val type = constructTypeKind(idl.type)
        val name = constructIdentifier(idl.name, CLASS_NAME)

        return TypeDefinition(name, docs, type)
    }

    private fun processAccount(
        idl: AccountIDLv2,
        definedTypes: List<TypeDefinition>,
    ): Account {
        val name = constructIdentifier(idl.name, CLASS_NAME)
        // Names are compared as Identifiers built with CLASS_NAME on both sides, so an account
        // named Vault pairs with a type named Vault; the first match wins, and no match aborts the
        // whole conversion.
        val type = definedTypes.firstOrNull { it.name == name } ?: throw Exception("Type not found for account ${idl.name}")
        val discriminator = convertDiscriminator(idl.discriminator)

        // The account takes only the matched type's body, not the TypeDefinition wrapper, and is
        // given empty docs.
        return Account(
            name,
            Docs(),
            type.type,
            discriminator,
        )
    }

    private fun processInstruction(idl: InstructionIDLv2): Instruction {
        val name = constructIdentifier(idl.name, METHOD_NAME)
        val docs = Docs.from(idl.docs)
        // Top-level accounts start with an empty path; nested groups extend it in
        // constructAccountReference.
        val accounts = idl.accounts.map { constructAccountReference(it, emptyList()) }
        // The index lets unnamed arguments get positional names such as field0 and field1.
        val arguments = idl.args.mapIndexed { idx, argument -> constructField(argument, idx) }
        // Both the return type and the discriminator are optional and stay null when the IDL
        // leaves them out.
        val returns = idl.returns?.let { constructType(it) }
        val discriminator = idl.discriminator?.let { convertDiscriminator(it) }

        return Instruction(
            name,
            docs,
            accounts,
            arguments,
            returns,
            discriminator,
        )
    }

    private fun processEvent(
        idl: EventIDLv2,
        definedTypes: List<TypeDefinition>,
    ): Event {
        val name = constructIdentifier(idl.name, CLASS_NAME)
        // Events resolve their layout the same way accounts do, by exact Identifier match against
        // the defined types.
        val type = definedTypes.firstOrNull { it.name == name } ?: throw Exception("Type not found for event ${idl.name}")
        // Only struct layouts can back an event; an enum or alias body throws here.
        val struct = type.type as? StructDefType ?: throw Exception("Type for event ${idl.name} is not a struct")

        return Event(
            name,
            struct.fields.map {
                // Each struct field's name and type are copied across unchanged, with the third
                // argument fixed at false for every field.
                EventField(
                    it.name,
                    it.value,
                    false,
                )
            },
            convertDiscriminator(idl.discriminator),
        )
    }

    /**
     * Walks account items recursively; path lists the names of the enclosing groups, so an account
     * payer inside group extra inside group admin gets the path [admin, extra], without its own
     * name.
     */
    private fun constructAccountReference(
        idl: InstructionAccountItemIDLv2,
        path: List<Identifier>,
    ): AccountReferenceItem =
        when (idl) {
            is InstructionAccountIDLv2 -> {
                // Writable, signer, optional and the fixed address are copied straight from the
                // IDL, and relations become field identifiers.
                val name = constructIdentifier(idl.name, FIELD_NAME)
                val docs = Docs.from(idl.docs)
                val pda = idl.pda?.let { constructPDA(it) }
                val relations = idl.relations?.map { constructIdentifier(it, FIELD_NAME) } ?: emptyList()

                AccountReference(
                    name,
                    path,
                    idl.writable,
                    idl.signer,
                    idl.optional,
                    docs,
                    relations,
                    idl.address,
                    pda,
                )
            }
            is InstructionAccountsIDLv2 -> {
                val name = constructIdentifier(idl.name, FIELD_NAME)
                // Built fresh for each group so sibling groups never share or extend each other's
                // path; the group node itself stores only its name and children.
                val innerPath = path + listOf(name)
                val accounts = idl.accounts.map { constructAccountReference(it, innerPath) }

                AccountReferenceMultiple(
                    name,
                    accounts,
                )
            }
        }

    /**
     * Dispatches on the three kinds of type body; the when is exhaustive over the sealed kinds, so
     * no else branch is needed.
     */
    private fun constructTypeKind(idl: TypeDefinitionKindIDLv2) =
        when (idl) {
            is TypeDefinitionStructIDLv2 -> constructTypeStruct(idl)
            is TypeDefinitionEnumIDLv2 -> constructTypeEnum(idl)
            is TypeDefinitionTypeIDLv2 -> constructTypeAlias(idl)
        }

    /**
     * A struct with no fields list becomes a struct with no fields rather than failing.
     */
    private fun constructTypeStruct(idl: TypeDefinitionStructIDLv2) =
        StructDefType(
            idl.fields?.mapIndexed { idx, item -> constructField(item, idx) } ?: emptyList(),
        )

    private fun constructTypeEnum(idl: TypeDefinitionEnumIDLv2) =
        EnumDefType(
            idl.variants.map { constructEnumVariant(it) },
        )

    private fun constructTypeAlias(idl: TypeDefinitionTypeIDLv2) =
        AliasedDefType(
            constructType(idl.alias),
        )

    /**
     * A field is either named, with docs, or a bare type from a tuple-style struct or variant;
     * bare ones are named from their position, so a tuple (u8, bool) yields field0 of U8 and
     * field1 of BOOLEAN.
     */
    private fun constructField(
        idl: DefinedFieldIDLv2,
        idx: Int,
    ) = when (idl) {
        is FieldIDLv2 ->
            Field(
                constructIdentifier(idl.name, FIELD_NAME),
                Docs.from(idl.docs),
                constructType(idl.type),
            )
        is TypeIDLv2 ->
            Field(
                constructIdentifier("field$idx", FIELD_NAME),
                Docs(),
                constructType(idl),
            )
    }

    /**
     * Positional names restart at zero for each variant, and a unit variant with no fields list
     * gets an empty list.
     */
    private fun constructEnumVariant(idl: EnumVariantIDLv2) =
        EnumVariantDefType(
            constructIdentifier(idl.name, CLASS_NAME),
            idl.fields?.mapIndexed { idx, item -> constructField(item, idx) } ?: emptyList(),
        )

    /**
     * Entry point for translating any type expression; composed types come back here for their
     * inner types, so nesting of any depth is handled.
     */
    private fun constructType(idl: TypeIDLv2): Type =
        when (idl) {
            is TypePrimitiveIDLv2 -> mapPrimitive(idl)
            is TypeComposedIDLv2 -> constructComposedType(idl)
        }

    /**
     * A one-to-one mapping from the IDL primitive names onto the model's primitive types.
     */
    private fun mapPrimitive(idl: TypePrimitiveIDLv2): Type =
        when (idl) {
            TypePrimitiveIDLv2.BOOLEAN -> PrimitiveType.BOOLEAN
            TypePrimitiveIDLv2.U8 -> PrimitiveType.U8
            TypePrimitiveIDLv2.I8 -> PrimitiveType.I8
            TypePrimitiveIDLv2.U16 -> PrimitiveType.U16
            TypePrimitiveIDLv2.I16 -> PrimitiveType.I16
            TypePrimitiveIDLv2.U32 -> PrimitiveType.U32
            TypePrimitiveIDLv2.I32 -> PrimitiveType.I32
            TypePrimitiveIDLv2.U64 -> PrimitiveType.U64
            TypePrimitiveIDLv2.I64 -> PrimitiveType.I64
            TypePrimitiveIDLv2.U128 -> PrimitiveType.U128
            TypePrimitiveIDLv2.I128 -> PrimitiveType.I128
            TypePrimitiveIDLv2.U256 -> PrimitiveType.U256
            TypePrimitiveIDLv2.I256 -> PrimitiveType.I256
            TypePrimitiveIDLv2.F32 -> PrimitiveType.F32
            TypePrimitiveIDLv2.F64 -> PrimitiveType.F64
            TypePrimitiveIDLv2.BYTES -> PrimitiveType.BYTES
            TypePrimitiveIDLv2.STRING -> PrimitiveType.STRING
            TypePrimitiveIDLv2.PUBLIC_KEY -> PrimitiveType.PUBLIC_KEY
        }

    /**
     * Wrappers recurse on their inner type, so Option of Vec of u8 becomes
     * OptionType(ListType(U8)); defined types become references by class name, not the resolved
     * definition.
     */
    private fun constructComposedType(idl: TypeComposedIDLv2): Type =
        when (idl) {
            is TypeOption -> OptionType(constructType(idl.option))
            is TypeCOption -> COptionType(constructType(idl.coption))
            is TypeList -> ListType(constructType(idl.vec))
            is TypeArray ->
                ArrayType(
                    constructType(idl.array.type),
                    // only fixed numeric lengths are supported here
                    (idl.array.size as ArrayLengthValue).value.toInt(),
                )
            is TypeDefined -> ReferencedType(constructIdentifier(idl.defined.name, CLASS_NAME))
            is TypeGeneric -> TODO()
        }

    /**
     * Each seed is converted in order, and the optional program seed uses the same seed
     * conversion.
     */
    private fun constructPDA(idl: PDAIDLv2) =
        PDAConfig(
            idl.seeds.map { constructSeed(it) },
            idl.program?.let { constructSeed(it) },
        )

    /**
     * Constant seeds hold their bytes as Ints in the IDL and are narrowed with toByte, so 200
     * becomes -56 while keeping the same bit pattern; argument and account seeds keep their path
     * strings.
     */
    private fun constructSeed(idl: SeedIDLv2): PDAConfig.Seed =
        when (idl) {
            is SeedConstIDLv2 -> PDAConfig.SeedConst(idl.value.map { it.toByte() }.toByteArray())
            is SeedArgumentIDLv2 -> PDAConfig.SeedArgument(idl.path)
            is SeedAccountIDLv2 -> PDAConfig.SeedAccount(idl.path, idl.account)
        }

    /**
     * Builds an Identifier that keeps the raw IDL name alongside a derived form; class and program
     * names are kept as written, while method and field names pass through toSnakeCase.
     */
    private fun constructIdentifier(
        value: String,
        type: IdentifierType,
    ) = Identifier(
        value,
        when (type) {
            IdentifierType.CLASS_NAME,
            IdentifierType.PROGRAM_NAME,
            -> value

            IdentifierType.METHOD_NAME,
            IdentifierType.FIELD_NAME,
            -> value.toSnakeCase()
        },
        type,
        IdentifierVersion.V2,
    )

    /**
     * Each Int keeps only its low eight bits through toByte, and the order of the list is
     * preserved as the byte order of the discriminator.
     */
    private fun convertDiscriminator(idl: List<Int>) = Discriminator(idl.map { it.toByte() }.toByteArray())
}
