/*
 * Turns a parsed Anchor program definition into Kotlin source files for a client library, returned
 * as a PreparedFileSet. generateProgramLibrary generates model types and account content structs
 * first, then account wrappers, a shared abstract base instruction, one class per instruction,
 * event classes, and finally the program class built from the instruction descriptors. Each file
 * is assembled with the codegen DSL and rendered by renderFile into a path taken from its
 * CodegenContext. IDL types become Kotlin types through getTypeReference, codec expressions
 * through getValueCodec and byte sizes through calculateTypeSize. createStruct caches field
 * layouts that findFieldForPDA reads later, so structs must be generated before instructions.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.binarycodec.AnchorEnum
import io.norvero.blockchain.solana.anchor.binarycodec.AnchorEnumCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ArrayCodec
import io.norvero.blockchain.solana.anchor.binarycodec.BigIntegerCodecs
import io.norvero.blockchain.solana.anchor.binarycodec.BooleanCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ByteArrayFixedSizeCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ByteArrayVariableSizeCodec
import io.norvero.blockchain.solana.anchor.binarycodec.COptionCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ListCodec
import io.norvero.blockchain.solana.anchor.binarycodec.OptionCodec
import io.norvero.blockchain.solana.anchor.binarycodec.StringCodec
import io.norvero.blockchain.solana.anchor.model.Account
import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.AccountReferenceItem
import io.norvero.blockchain.solana.anchor.model.AccountReferenceMultiple
import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.Docs
import io.norvero.blockchain.solana.anchor.model.Event
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.anchor.model.Primitives
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition
import io.norvero.blockchain.solana.anchor.model.TypeDefinition
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
import io.norvero.blockchain.solana.anchor.model.type.DefinedType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.EnumVariantDefType
import io.norvero.blockchain.solana.anchor.model.type.Field
import io.norvero.blockchain.solana.anchor.model.type.ListType
import io.norvero.blockchain.solana.anchor.model.type.OptionType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.ReferencedType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.anchor.model.type.Type
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.eventparser.EventParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable
import io.norvero.codegen.CodeRenderer
import io.norvero.codegen.DSL
import io.norvero.codegen.DSL.ClassReference
import io.norvero.codegen.DSL.Companion.kotlin
import io.norvero.codegen.DSL.Modifier
import io.norvero.codegen.IndentWriter
import io.norvero.codegen.PreparedFile
import io.norvero.codegen.PreparedFileSet
import io.norvero.codegen.addProperty
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Holds no fields of its own. All per-run state, such as the program, package names, the struct
 * field cache and known type sizes, lives in the CodegenContext that is passed through every
 * method.
 */
class AnchorCodeGenerator {
    /**
     * Generation order matters. Account content structs are created and cached before
     * instructions, whose PDA seeds may read account fields. Instruction descriptors are collected
     * before the program file, which needs their accounts, arguments and flags. In the returned
     * list the program file comes first and the base instruction second.
     */
    fun generateProgramLibrary(
        program: ProgramDefinition,
        basePackage: String, basePath: String,
        indent: Int = DEFAULT_INDENT,
    ): PreparedFileSet {
        // Every generated package is a sub-package of basePackage. The model, account,
        // instruction, event and program contexts below all derive from this root and share its
        // program and indent.
        val rootContext = CodegenContext(basePackage, program, indent)
        val modelContext = rootContext.withSubPackages("model")
        val typeFiles = program.definedTypes.map {
            createNamedType(modelContext, it)
        }

        // Each result pairs the content class reference with its rendered file. The reference is
        // kept so that the account wrapper can name the content class and call its codec.
        val accountFileSets = program.accounts.map {
            createAccountContentType(modelContext, it)
        }
        val accountContentFiles = accountFileSets.map { it.second }
        val accountContentRefs = accountFileSets.map { it.first }

        val accountContext = rootContext.withSubPackages("account")
        // The zip relies on accountContentRefs being mapped from program.accounts in the same
        // order, so each account gets its own Content class.
        val accountFiles = program.accounts.zip(accountContentRefs).map {
            createAccount(accountContext, it.first, it.second)
        }

        val instructionContext = rootContext.withSubPackages("instruction")
        val baseInstructionFile = createBaseInstruction(instructionContext)
        // Each descriptor carries the rendered file together with what buildProgramClass needs:
        // explicit accounts, argument fields, the PDA and fetcher flags, and the PDA holder class.
        val instructionDescriptors = program.instructions.map { createInstruction(instructionContext, it) }
        val instructionFiles = instructionDescriptors.map { it.sourceFile }

        val eventContext = rootContext.withSubPackages("event")
        val eventFiles = program.events.map {
            createEvent(eventContext, it)
        }

        val programCtx = rootContext.withSubPackages("program")
        val programFile = createProgramFile(programCtx, instructionDescriptors)

        val files = listOf(
            programFile,
            baseInstructionFile
        ) + typeFiles + accountContentFiles + accountFiles + instructionFiles + eventFiles

        return PreparedFileSet(basePath, files)
    }

    /**
     * Emits the program file. It contains an extension function on TransactionParserBuilder that
     * registers the program's companion as a parser, an extension property on
     * InstructionBundleBuilder that wraps the builder in the program class, and the program class
     * itself. For a program whose PascalCase name is Foo, these are addFooProgramParser(), a
     * property returning FooProgram(this), and class FooProgram.
     */
    private fun createProgramFile(context: CodegenContext, instructionDescriptors: List<InstructionDescriptor>): PreparedFile {
        val programClassName = getProgramIdentifier(context.program.name, "Program")
        val sourceFile = DSL.kotlin {
            this.packageName = context.currentPackageName

            this.addMethod(
                name = "add${programClassName.value}Parser",
                receiver = DSL.ClassReference.from(TransactionParserBuilder::class),
            ) {
                this.code {
                    line("addParser(${programClassName.value})")
                }
            }

            // The program name is retyped as FIELD_NAME because getPropertyIdentifier rejects any
            // other identifier type with UnexpectedIdentifierTypeException.
            val programPropertyName = getPropertyIdentifier(context.program.name.copy(
                type = Identifier.IdentifierType.FIELD_NAME,
            ))

            // Extension property on InstructionBundleBuilder that exposes the program class
            this.addProperty(
                name = programPropertyName.value,
                type = getProgramClassReference(context),
                receiver = DSL.ClassReference.from(InstructionBundleBuilder::class),
                getterLine = "${programClassName.value}(this)"
            )

            this.addImport("${getInstructionPackage(context)}.*")
            // The event package only receives files when the program declares events, since
            // eventFiles maps program.events. The wildcard import is added only in that case.
            if (context.program.events.isNotEmpty()) {
                this.addImport("${getEventPackage(context)}.*")
            }

            this.addClass(programClassName.value) {
                buildProgramClass(instructionDescriptors, context, this@kotlin, this)
            }
        }

        // programClassName is a CodeIdentifier, and its toString returns the generated value, so
        // this yields for example FooProgram.kt.
        val outputFileName = "$programClassName.kt"

        return renderFile(context, sourceFile, outputFileName)
    }

    /**
     * The instruction class name is the PascalCase canonical name plus "Instruction", placed in
     * the instruction package. getInstructionPDAClassReference and buildProgramClass rebuild the
     * same reference, so the naming here must stay in step with theirs.
     */
    private fun getInstructionClassReference(context: CodegenContext, instruction: Instruction): DSL.ClassReference {
        val className = "${instruction.name.canonical.toPascalCase()}Instruction"
        val packageName = getInstructionPackage(context)
        return DSL.ClassReference(packageName, className)
    }

    /**
     * The holder class is declared inside the instruction class by buildInstructionClass. The
     * extra list passed here is that enclosing instruction class's name.
     */
    private fun getInstructionPDAClassReference(context: CodegenContext, instruction: Instruction): DSL.ClassReference {
        val className = "${instruction.name.canonical.toPascalCase()}PDAs"
        val packageName = getInstructionPackage(context)
        return DSL.ClassReference(
            packageName,
            className,
            listOf(getInstructionClassReference(context, instruction).name)
        )
    }

    /**
     * The uppercase canonical name is used both as the constant in the program's Methods enum and
     * in each instruction's "Methods.<ID>" override. Both uses go through this function, so they
     * always agree.
     */
    private fun getInstructionMethodID(instruction: Instruction): String {
        return instruction.name.canonical.uppercase()
    }

    private fun getEventClassReference(context: CodegenContext, event: Event): DSL.ClassReference {
        val className = "${event.name.canonical.toPascalCase()}Event"
        val packageName = getEventPackage(context)
        return DSL.ClassReference(packageName, className)
    }

    /**
     * Only struct, enum and aliased definitions are accepted as named types. Anything else stops
     * generation with InvalidIDL, naming the offending type.
     */
    private fun createNamedType(context: CodegenContext, typeDefinition: TypeDefinition): PreparedFile {
        val type = typeDefinition.type
        val name = getClassIdentifier(typeDefinition.name)
        return when (type) {
            is StructDefType -> createStruct(context, type, name.value)
            is EnumDefType -> createEnum(context, type, name.value)
            is AliasedDefType -> createAliasedType(context, type, name.value)
            else -> throw InvalidIDL("Type ${name.value}: Named types can be only structs or enums, got $type")
        }
    }

    /**
     * Account types are cast to StructDefType without a check, so an account whose type is not a
     * struct fails here with a ClassCastException. The content class is named after the account
     * plus "Content", and findFieldForPDA later looks it up by that name.
     */
    private fun createAccountContentType(context: CodegenContext, account: Account): Pair<DSL.ClassReference, PreparedFile> {
        val name = getClassIdentifier(account.name, "Content")
        val type = account.type as StructDefType
        val ref = DSL.ClassReference(context.currentPackageName, name.value)
        return ref to createStruct(context, type, name.value)
    }

    /**
     * Generates a data class holding the account address, its chain timestamp and the decoded
     * content. Its companion carries the discriminator, the total size and decodeAccount, and the
     * class names the companion's interfaces with delegation to "this".
     */
    private fun createAccount(
        context: CodegenContext,
        account: Account,
        contentRef: DSL.ClassReference,

    ): PreparedFile {
        val name = getClassIdentifier(account.name, "Account")

        val file = DSL.kotlin(
        ) {
            packageName = context.currentPackageName

            val thisClassRef = DSL.ClassReference(packageName, name.value)

            addDataClass(name.value) {
                implements<ChainTimestampable>()
                implements<AnchorAccount>(by = "this")
                implements(DSL.ClassReference.from(AccountDecoder::class).withGeneric(thisClassRef), "this")
                primary {
                    addProperty<Address>("address")
                    addProperty<ChainTimestamp>("timestamp", DSL.Modifier.OVERRIDE)
                    addProperty("content", contentRef)
                }

                companion {
                    implements<AnchorAccount>()
                    implements(DSL.ClassReference.from(AccountDecoder::class).withGeneric(thisClassRef))

                    // Passes the account name and the optional explicit discriminator from the
                    // IDL. The result is rendered as Kotlin source through toKotlinSource, so the
                    // generated code carries the bytes as a constant.
                    val discriminator = Discriminator.getAccountDiscriminator(account.name, account.discriminator)
                    addProperty<Discriminator>("discriminator", DSL.Modifier.OVERRIDE, default = discriminator.toKotlinSource())
                    // The size is the discriminator length plus the content size. For example, an
                    // 8-byte discriminator with content of a u64 and a u32 gives Fixed(8) plus
                    // Fixed(12), which is 20 bytes.
                    addProperty<TypeSize>(
                        "size",
                        DSL.Modifier.OVERRIDE,
                        default = "TypeSize.Fixed(${discriminator.value.size}) + ${contentRef.name}.size",
                    )

                    addMethod("decodeAccount", DSL.Modifier.OVERRIDE) {
                        addParameter<AccountInfo>("account")
                        returns(DSL.ClassReference(packageName, name.value))

                        // The generated decoder reads sequentially. The discriminator must be read
                        // and checked before the content, otherwise the content codec would start
                        // on the discriminator bytes. A mismatch is reported by
                        // requireDiscriminatorMatch with the account class name.
                        code {
                            addImport<BinaryReader>()
                            addImport("io.norvero.blockchain.solana.anchor.requireDiscriminatorMatch")
                            line("val reader = BinaryReader(account.data)")
                            line("val readDiscriminator = reader.readValue(Discriminator)")
                            line("requireDiscriminatorMatch(\"${name.value}\", readDiscriminator)")
                            line("val content = reader.readValue(${contentRef.name})")
                            line("val result = $name(account.address, account.timestamp, content)")
                            line("return result")
                        }
                    }
                }
            }
        }

        return renderFile(context, file, "${name.value}.kt")
    }

    /**
     * Generates a class that is both the struct value and, through its companion, its own
     * BinaryCodec with field offsets and size. readFrom and writeTo handle fields strictly in IDL
     * order, with no padding between them.
     */
    private fun createStruct(
        context: CodegenContext,
        type: StructDefType,
        name: String,
    ): PreparedFile {
        val className = name
        val fieldConfigs = prepareFieldConfigs(context, type.fields)

        // The layout is cached under the struct name so that findFieldForPDA and
        // traverseStructFields can resolve account field paths to byte offsets when building PDA
        // seeds.
        context.store(STRUCT_FIELDS_CACHE_KEY, name, fieldConfigs)

        val file = DSL.kotlin(
        ) {
            packageName = context.currentPackageName

            // The DATA modifier is added only when there are fields, because a Kotlin data class
            // needs at least one primary constructor parameter.
            addClass(className, *if (fieldConfigs.isNotEmpty()) arrayOf(Modifier.DATA) else arrayOf()) {
                val baseRef = DSL.ClassReference(packageName, className)
                val codecRef = DSL.ClassReference.from(BinaryCodec::class).withGeneric(baseRef)

                implements(codecRef, "this")
                implements<AnchorStructInfo>(by = "this")

                primary {
                    fieldConfigs.forEach { fieldConfig ->
                        addProperty(fieldConfig.property)
                    }
                }
                companion {
                    implements(codecRef)
                    implements<AnchorStructInfo>()

                    addFieldOffsetsAndSize(fieldConfigs, className)

                    addMethod("readFrom", DSL.Modifier.OVERRIDE) {
                        addParameter<BinaryReader>("reader")
                        returns(baseRef)

                        code {
                            fieldConfigs.forEach { config ->
                                line("val ${config.property.name} = reader.readValue(${config.codec.id})")
                                addAllImports(config.codec.classRefs)
                            }
                            // The positional constructor call works because the primary properties
                            // were added in the same fieldConfigs order as the values read above.
                            line("return $className(${fieldConfigs.joinToString { it.property.name }})")
                        }
                    }

                    addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                        addParameter<BinaryWriter>("writer")
                        addParameter("value", baseRef)

                        code {
                            // Destructuring follows FieldConfig's component order of name,
                            // property and codec. The Identifier is skipped because only the
                            // generated property name appears in code.
                            fieldConfigs.forEach { (_, property, codec) ->
                                line("writer.writeValue(value.${property.name}, ${codec.id})")
                                addAllImports(codec.classRefs)
                            }
                        }
                    }
                }
            }
        }

        return renderFile(context, file, "${className}.kt")
    }


    /**
     * An enum with no fields in any variant becomes a plain Kotlin enum class. One or more
     * variants with fields turn the whole enum into a sealed class hierarchy. Both forms use the
     * variant's list index as its one-byte discriminant.
     */
    private fun createEnum(context: CodegenContext, type: EnumDefType, name: String): PreparedFile {
        val className = name
        val sourceFile = if (isSimpleEnum(context, type)) {
            createSimpleEnum(context, type, className)
        } else {
            createSealedClassEnum(context, type, className)
        }

        return renderFile(context, sourceFile, "$className.kt")
    }

    private fun createAliasedType(
        context: CodegenContext,
        type: AliasedDefType,
        name: String,
    ): PreparedFile {
        val file = DSL.kotlin(
        ) {
            throw NotImplementedError()
        }

        return renderFile(context, file, "$name.kt")
    }

    // An enum is simple when none of its variants carries fields.
    private fun isSimpleEnum(context: CodegenContext, type: EnumDefType): Boolean {
        return type.variants.all { it.fields.isEmpty() }
    }

    /**
     * Each constant gets its list index as the id constructor argument, so variants A, B and C get
     * ids 0, 1 and 2. Reordering variants in the IDL therefore changes the encoded values.
     * Constant names are the canonical name in upper snake case.
     */
    private fun createSimpleEnum(
        context: CodegenContext,
        type: EnumDefType,
        name: String,
    ): DSL.SourceFile {
        val variants = type.variants

        return DSL.kotlin(
        ) {
            packageName = context.currentPackageName

            val baseRef = DSL.ClassReference(packageName, name)
            val codecRef = DSL.ClassReference.from(BinaryCodec::class).withGeneric(baseRef)
            val anchorEnumRef = DSL.ClassReference.from(AnchorEnum::class).withGeneric(baseRef)

            addEnumClass(name) {
                implements(anchorEnumRef)

                primary {
                    addProperty<Byte>("id", DSL.Modifier.OVERRIDE)
                }

                variants.forEachIndexed { idx, variant ->
                    val variantName = getEnumElementIdentifier(variant.name)
                    addEnumVariantWithValue(variantName.value, idx.toString())
                }

                companion {
                    // The companion gets its codec behaviour by delegating to
                    // AnchorEnumCodec.createCodec for this enum type rather than through generated
                    // read and write methods.
                    implements(codecRef, "AnchorEnumCodec.createCodec<$name>()")
                    addImport(AnchorEnumCodec::class)
                }
            }
        }
    }

    /**
     * Field-less variants become objects and all other variants become data classes nested in the
     * sealed class. The sealed companion dispatches on the first byte, while each data variant's
     * own companion writes and reads that byte itself.
     */
    private fun createSealedClassEnum(
        context: CodegenContext, type: EnumDefType, name: String,
    ): DSL.SourceFile {
        val variants = type.variants
        val variantsConfig = variants.map {
            val variantName = getClassIdentifier(it.name)
            val isObject = it.fields.isEmpty()
            variantName to isObject
        }

        return DSL.kotlin {
            this.packageName = context.currentPackageName
            addClass(name, DSL.Modifier.SEALED) {
                val baseRef = DSL.ClassReference(packageName, name)
                val codecRef = DSL.ClassReference.from<BinaryCodec<*>>().withGeneric(baseRef)
                implements(codecRef, "this")

                // Companion
                companion {
                    // Codec
                    implements(codecRef)
                    addMethod("readFrom", DSL.Modifier.OVERRIDE) {
                        addParameter("reader", BinaryReader::class)
                        returns(baseRef)
                        code {
                            line("val id = reader.readByte().toInt()")
                            // The generated reader peeks at the discriminant and steps back one
                            // byte so a struct variant's own readFrom sees the full encoding,
                            // discriminant included; an object variant skips it again.
                            line("reader.seekRelative(-1)")
                            // Dispatch uses the same index as writeTo. For variants [None,
                            // Some(x)] it emits "0 -> { reader.skip(1); None }" and "1 ->
                            // reader.readValue(Some.Companion)".
                            line("val result = when (id) {")
                            withIndent(1) {
                                variantsConfig.forEachIndexed { idx, (variantName, isObject) ->
                                    if (isObject) {
                                        line("$idx -> { reader.skip(1); $variantName }")
                                    } else {
                                        line("$idx -> reader.readValue($variantName.Companion)")
                                    }
                                }
                                // The dollar sign is escaped so that the id is interpolated when
                                // the generated code runs, reporting the unknown discriminant read
                                // from the data.
                                line("else -> throw Exception(\"Invalid enum '$name' value \$id\")")
                            }
                            line("}")
                            line("")
                            line("return result")
                        }
                    }
                    // Object variants write only their index byte. Data variants delegate entirely
                    // to their companion, which writes the index itself. Writing the byte here as
                    // well would emit it twice.
                    addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                        addParameter("writer", BinaryWriter::class)
                        addParameter("value", baseRef)
                        code {
                            line("when (value) {")
                            withIndent(1) {
                                variantsConfig.forEachIndexed { idx, (variantName, isObject) ->
                                    if (isObject) {
                                        line("is $variantName -> writer.writeByte($idx)")
                                    } else {
                                        line("is $variantName -> writer.writeValue(value, $variantName.Companion)")
                                    }
                                }
                            }
                            line("}")
                        }
                    }
                }


                // Variants
                variantsConfig.zip(variants).forEachIndexed { idx, (config, variant) ->
                    val (variantName, isObject) = config
                    if (isObject) {
                        addObject(variantName.value) {
                            extends(baseRef)
                        }
                    } else {
                        addDataClass(variantName.value) {
                            extends(baseRef)

                            implements<AnchorStructInfo>("this")
                            // Field layouts for a variant are computed per variant. Offsets start
                            // at zero with the first variant field, and the variant is not stored
                            // in the struct field cache.
                            val fieldConfigs = prepareFieldConfigs(context, variant.fields)

                            // Properties
                            primary {
                                fieldConfigs.forEach {
                                    addProperty(it.property)
                                }
                            }

                            companion {
                                // The reference is qualified with the sealed class name because
                                // the variant class is declared nested inside it.
                                val variantBaseRef = DSL.ClassReference(packageName + "." + name, variantName.value)
                                val variantCodecRef = DSL.ClassReference.from<BinaryCodec<*>>().withGeneric(variantBaseRef)

                                implements(variantCodecRef)
                                implements<AnchorStructInfo>()

                                addFieldOffsetsAndSize(fieldConfigs, variantName.value)
                                addMethod("readFrom", DSL.Modifier.OVERRIDE) {
                                    addParameter("reader", BinaryReader::class)
                                    returns(variantBaseRef)
                                    code {
                                        // skip the variant discriminant written by writeTo
                                        line("reader.readByte()")
                                        line("return ${variantName.value}(")
                                        withIndent(1) {
                                            fieldConfigs.forEach { (_, fieldProperty, codec) ->
                                                line("${fieldProperty.name} = reader.readValue(${codec.id}),")
                                                addAllImports(codec.classRefs)
                                            }
                                        }
                                        line(")")
                                    }
                                }
                                addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                                    addParameter("writer", BinaryWriter::class)
                                    addParameter("value", variantBaseRef)
                                    code {
                                        line("writer.writeByte($idx)")
                                        fieldConfigs.forEach { (_, fieldProperty, codec) ->
                                            line("writer.writeValue(value.${fieldProperty.name}, ${codec.id})")
                                            addAllImports(codec.classRefs)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Named after the program plus "BaseInstruction", in the instruction package. Every generated
     * instruction class extends it.
     */
    private fun getBaseInstructionReference(context: CodegenContext): DSL.ClassReference {
        val className = getProgramIdentifier(context.program.name, "BaseInstruction").value
        val packageName = getInstructionPackage(context)
        return DSL.ClassReference(packageName, className)
    }

    /**
     * The package is built directly from basePackage so that the instruction and base-instruction
     * code, generated under other contexts, can reference the program class and its Methods enum.
     */
    private fun getProgramClassReference(context: CodegenContext): DSL.ClassReference {
        val name = getProgramIdentifier(context.program.name, "Program").value
        val packageName = "${context.basePackage}.program"
        return DSL.ClassReference(packageName, name)
    }

    /**
     * Generates the abstract base of all instructions. It fixes programID to the program
     * companion's value, requires subclasses to supply method, and provides buildMethod, which
     * writes method.id before the caller's builder. As a result, every instruction's data starts
     * with its discriminator followed by its arguments.
     */
    private fun createBaseInstruction(context: CodegenContext): PreparedFile {
        val className = getBaseInstructionReference(context).name
        val programRef = getProgramClassReference(context)
        val methodsRef = programRef.getInternalClass("Methods")
        val sourceFile = DSL.kotlin {
            addClass(className, DSL.Modifier.ABSTRACT) {
                packageName = context.currentPackageName
                implements<ProgramInstruction>()
                implements(MethodWriter::class)

                addProperty("programID", Address::class, DSL.Modifier.FINAL, DSL.Modifier.OVERRIDE, default = programRef.name + ".programID")
                addImport(programRef)
                addProperty("method", methodsRef, DSL.Modifier.OVERRIDE, DSL.Modifier.ABSTRACT)
                // BuilderWriter is a receiver lambda on BinaryWriter, so the builder passed to
                // buildMethod writes straight into the same buffer right after the method id.
                addTypeAlias("BuilderWriter", "BinaryWriter.() -> Unit")
                addImport(BinaryWriter::class)
                addImport("io.norvero.blockchain.solana.bincodec.BinaryWriter.Companion.buildData")
                addMethod("buildMethod", DSL.Modifier.OVERRIDE) {
                    addParameter("builder", DSL.ClassReference(packageName, "BuilderWriter"))
                    returns(DSL.ClassReference.from<ByteArray>())

                    code {
                        line("val data = buildData {")
                        withIndent(1) {
                            line("writeValue(method.id)")
                            line("builder()")
                        }
                        line("}")
                        line()
                        line("return data")
                    }
                }
            }
        }

        return renderFile(context, sourceFile, "$className.kt")
    }

    /**
     * Builds one instruction class and its descriptor. Argument properties get the "Field" suffix
     * and account properties get the "Account" suffix, so an argument amount becomes amountField
     * and an account vault becomes vaultAccount. This keeps the two name sets apart, and
     * writePdaSeeds relies on the same suffixes to find fields.
     */
    private fun createInstruction(context: CodegenContext, instruction: Instruction): InstructionDescriptor {
        val classReference = getInstructionClassReference(context, instruction)
        val className = classReference.name
        val instructionMethodID = getInstructionMethodID(instruction)

        val fieldConfigs = prepareFieldConfigs(context, instruction.arguments, "Field")

        val accountConfigs = prepareAccountConfigs(instruction.accounts, "Account")

        // Account groups are flattened into plain AccountReference entries, giving one entry per
        // account in IDL order.
        val instructionAccounts = instruction.accounts.flatMap { it.flatten() }
        // A PDA constructor is generated as soon as any account is derived from seeds or tied to
        // another account by relations.
        val needsPDAConstructor = instructionAccounts.any { it.pda != null || it.relations.isNotEmpty() }
        // A fetcher is needed when a seed or the program refers to another account, or the account has relations
        val requiresFetcher = instructionAccounts.any {
            (it.pda?.seeds?.any { seed -> seed is PDAConfig.SeedAccount && seed.account != null } == true) ||
                    ((it.pda?.program as? PDAConfig.SeedAccount)?.account != null) ||
                    it.relations.isNotEmpty()
        }
        // The dependency ordering is only computed when PDAs exist. Otherwise it stays empty, and
        // no holder class or createResolvingPDAsAndRelations is generated.
        val orderedPDAAccounts = if (needsPDAConstructor) preparePDAAccounts(instruction.accounts) else emptyList()
        // This is set through the callback while the DSL block below runs. The kotlin block
        // completes before InstructionDescriptor is created, so the descriptor sees the assigned
        // holder reference.
        var pdaHolderClass: ClassReference? = null

        // Explicit accounts are those with no fixed address, no PDA and no relations. Only these
        // become parameters of the program-level instruction method.
        val explicitAccounts = accountConfigs.filter { !it.isInternallyConstructed }

        val sourceFile = kotlin {
            addClass(
                className,
                *if (fieldConfigs.isNotEmpty() || accountConfigs.isNotEmpty())
                    arrayOf(Modifier.DATA) else arrayOf()
            ) {
                buildInstructionClass(
                    this@kotlin, context, this@AnchorCodeGenerator, instructionMethodID, needsPDAConstructor,
                    { pdaHolderClass = it },
                    instruction, accountConfigs, fieldConfigs, orderedPDAAccounts,
                    requiresFetcher, classReference, className, instructionAccounts, this
                )
            }
        }.let { renderFile(context, it, "$className.kt") }

        return InstructionDescriptor(
            instruction.name,
            classReference,
            explicitAccounts,
            fieldConfigs,
            needsPDAConstructor,
            requiresFetcher,
            pdaHolderClass,
            sourceFile,
        )
    }

    /**
     * Event fields are wrapped into Field with empty Docs so that they go through the same naming,
     * typing and codec logic as struct fields. The companion's discriminator is the key the
     * program's AnchorEventParser uses to route raw event bytes to this decoder.
     */
    private fun createEvent(context: CodegenContext, event: Event): PreparedFile {
        val classReference = getEventClassReference(context, event)
        val fieldConfigs = prepareFieldConfigs(
            context,
            event.fields.map { Field(it.name, Docs(), it.type) },
        )

        val sourceFile = kotlin {
            packageName = context.currentPackageName
            addClass(
                name = classReference.name,
                *if (fieldConfigs.isNotEmpty()) arrayOf(Modifier.DATA) else arrayOf(),
            ) {
                implements<AnchorEventDecoder>("this")
                implements<io.norvero.blockchain.solana.core.Event>()
                primary {
                    for (fieldConfig in fieldConfigs) {
                        addProperty(fieldConfig.property)
                    }
                }
                companion {
                    implements<AnchorEventDecoder>()
                    val discriminator = Discriminator.getEventDiscriminator(event.name, event.discriminator)
                    addProperty(
                        name = "discriminator",
                        type = Discriminator::class,
                        modifiers = arrayOf(),
                        default = discriminator.toKotlinSource(),
                    )
                    addMethod(
                        name = "decodeEvent",
                        modifiers = arrayOf(Modifier.OVERRIDE),
                    ) {
                        addParameter<ByteArray>("raw")
                        returns<io.norvero.blockchain.solana.core.Event>()
                        code {
                            addImport<BinaryReader>()
                            // The generated decoder reads the discriminator and discards it,
                            // because routing has already matched it. It then reads each field in
                            // IDL order before building the event with named arguments.
                            line("val reader = BinaryReader(raw)")
                            line("reader.readValue(Discriminator)")
                            line()
                            for (fieldConfig in fieldConfigs) {
                                line("val ${fieldConfig.property.name} = reader.readValue(${fieldConfig.codec.id})")
                                addAllImports(fieldConfig.codec.classRefs)
                            }
                            line()
                            line("val result = ${classReference.name}(")
                            withIndent(2) {
                                for (fieldConfig in fieldConfigs) {
                                    line("${fieldConfig.property.name} = ${fieldConfig.property.name},")
                                }
                            }
                            line(")")
                            line()
                            line("return result")
                        }
                    }
                }
            }
        }
        return renderFile(context, sourceFile, "${classReference.name}.kt")
    }

    /**
     * Maps an IDL type to the Kotlin type used for properties. Arrays and vectors of u8 collapse
     * to the bytes type. Other arrays and lists become kotlin.collections.List of the element
     * type, and both option kinds become java.util.Optional. For example, Vec<Vec<u8>> maps to
     * List of the bytes type.
     */
    private fun getTypeReference(context: CodegenContext, type: Type): ClassReference =
        when (type) {
            PrimitiveType.BOOLEAN -> Primitives.BOOLEAN
            PrimitiveType.U8 -> Primitives.U8
            PrimitiveType.I8 -> Primitives.I8
            PrimitiveType.U16 -> Primitives.U16
            PrimitiveType.I16 -> Primitives.I16
            PrimitiveType.U32 -> Primitives.U32
            PrimitiveType.I32 -> Primitives.I32
            PrimitiveType.U64 -> Primitives.U64
            PrimitiveType.I64 -> Primitives.I64
            PrimitiveType.U128 -> Primitives.U128
            PrimitiveType.I128 -> Primitives.I128
            PrimitiveType.U256 -> Primitives.U256
            PrimitiveType.I256 -> Primitives.I256
            PrimitiveType.F32 -> Primitives.F32
            PrimitiveType.F64 -> Primitives.F64
            PrimitiveType.BYTES -> Primitives.BYTES
            PrimitiveType.STRING -> Primitives.STRING
            PrimitiveType.PUBLIC_KEY -> Primitives.ADDRESS

            is ArrayType -> {
                if (type.element == PrimitiveType.U8) Primitives.BYTES
                else ClassReference("kotlin.collections", "List", getTypeReference(context, type.element))
            }

            is ListType -> {
                if (type.element == PrimitiveType.U8) Primitives.BYTES
                else ClassReference("kotlin.collections", "List", getTypeReference(context, type.element))
            }

            is COptionType -> {
                ClassReference("java.util", "Optional", getTypeReference(context, type.value))
            }

            is OptionType -> {
                ClassReference("java.util", "Optional", getTypeReference(context, type.value))
            }

            is ReferencedType -> {
                val name = getClassIdentifier(type.name)
                ClassReference(getModelPackage(context), name.value)
            }
        }

    /**
     * Produces the source expression of the codec for a type, plus the classes to import.
     * Composite types wrap the inner codec. Option<Vec<u64>> gives "UInt64Codec", then
     * "ListCodec(UInt64Codec)", then "OptionCodec(ListCodec(UInt64Codec))", importing all three
     * codec classes.
     */
    private fun getValueCodec(
        context: CodegenContext,
        type: Type,
    ): ValueCodecInfo =
        when (type) {
            PrimitiveType.BOOLEAN ->
                ValueCodecInfo(
                    "BooleanCodec",
                    BooleanCodec::class,
                )

            PrimitiveType.U8 ->
                ValueCodecInfo(
                    "UByteCodec",
                    PrimitiveValueCodec.UByteCodec::class,
                )

            PrimitiveType.I8 ->
                ValueCodecInfo(
                    "ByteCodec",
                    PrimitiveValueCodec.ByteCodec::class,
                )

            PrimitiveType.U16 ->
                ValueCodecInfo(
                    "UInt16Codec",
                    PrimitiveValueCodec.UInt16Codec::class,
                )

            PrimitiveType.I16 ->
                ValueCodecInfo(
                    "Int16Codec",
                    PrimitiveValueCodec.Int16Codec::class,
                )

            PrimitiveType.U32 ->
                ValueCodecInfo(
                    "UInt32Codec",
                    PrimitiveValueCodec.UInt32Codec::class,
                )

            PrimitiveType.I32 ->
                ValueCodecInfo(
                    "Int32Codec",
                    PrimitiveValueCodec.Int32Codec::class,
                )

            PrimitiveType.U64 ->
                ValueCodecInfo(
                    "UInt64Codec",
                    PrimitiveValueCodec.UInt64Codec::class,
                )

            PrimitiveType.I64 ->
                ValueCodecInfo(
                    "Int64Codec",
                    PrimitiveValueCodec.Int64Codec::class,
                )

            PrimitiveType.U128 ->
                ValueCodecInfo(
                    "UInt128Codec",
                    BigIntegerCodecs.UInt128Codec::class,
                )

            PrimitiveType.I128 ->
                ValueCodecInfo(
                    "Int128Codec",
                    BigIntegerCodecs.Int128Codec::class,
                )

            PrimitiveType.U256 ->
                ValueCodecInfo(
                    "UInt256Codec",
                    BigIntegerCodecs.UInt256Codec::class,
                )

            PrimitiveType.I256 ->
                ValueCodecInfo(
                    "Int256Codec",
                    BigIntegerCodecs.Int256Codec::class,
                )

            PrimitiveType.F32 ->
                ValueCodecInfo(
                    "FloatCodec",
                    PrimitiveValueCodec.FloatCodec::class,
                )

            PrimitiveType.F64 ->
                ValueCodecInfo(
                    "DoubleCodec",
                    PrimitiveValueCodec.DoubleCodec::class,
                )

            PrimitiveType.BYTES ->
                ValueCodecInfo(
                    "ByteArrayVariableSizeCodec",
                    ByteArrayVariableSizeCodec::class,
                )

            PrimitiveType.STRING ->
                ValueCodecInfo(
                    "StringCodec",
                    StringCodec::class,
                )

            // The Address class name itself is used as the codec expression for public keys, so it
            // is passed to readValue and writeValue like a codec object.
            PrimitiveType.PUBLIC_KEY ->
                ValueCodecInfo(
                    "Address",
                    Address::class,
                )

            is OptionType -> {
                val vtype = getValueCodec(context, type.value)
                vtype.wrap(
                    "OptionCodec(%s)",
                    OptionCodec::class,
                )
            }

            is COptionType -> {
                val vtype = getValueCodec(context, type.value)
                vtype.wrap(
                    "COptionCodec(%s)",
                    COptionCodec::class,
                )
            }

            is ListType -> {
                if (type.element == PrimitiveType.U8) {
                    // special case list of bytes -> byte array variable size codec
                    ValueCodecInfo(
                        "ByteArrayVariableSizeCodec",
                        ByteArrayVariableSizeCodec::class,
                    )
                } else {
                    val vtype = getValueCodec(context, type.element)
                    vtype.wrap(
                        "ListCodec(%s)",
                        ListCodec::class,
                    )
                }
            }

            is ArrayType -> {
                // Fixed u8 arrays keep their length in the expression. A [u8; 32] yields
                // "ByteArrayFixedSizeCodec(32)", while [u16; 4] yields "ArrayCodec(UInt16Codec,
                // 4)".
                if (type.element == PrimitiveType.U8) {
                    // special case array of bytes -> byte array
                    ValueCodecInfo(
                        "ByteArrayFixedSizeCodec(${type.size})",
                        ByteArrayFixedSizeCodec::class,
                    )
                } else {
                    val vtype = getValueCodec(context, type.element)
                    vtype.wrap(
                        "ArrayCodec(%s, ${type.size})",
                        DSL.ClassReference.from(ArrayCodec::class),
                    )
                }
            }

            is ReferencedType -> {
                // A referenced type's codec is its generated class name. This works because
                // createStruct and the sealed enum give that class a companion implementing
                // BinaryCodec, and simple enums delegate their companion to AnchorEnumCodec.
                val classId: CodeIdentifier = getClassIdentifier(type.name)
                val typeRef =
                    DSL.ClassReference(
                        getModelPackage(context),
                        classId.value,
                    )
                ValueCodecInfo(
                    classId.value,
                    typeRef,
                )
            }
        }

    /**
     * Guards the name builders below. An identifier classified for a different role, for example a
     * field name used as a class, stops generation with UnexpectedIdentifierTypeException naming
     * the consumer.
     */
    private fun requireIdentifierType(
        consumer: String,
        expectedType: IdentifierType,
        identifier: Identifier,
    ) {
        val actualType = identifier.type
        if (expectedType != actualType) {
            throw UnexpectedIdentifierTypeException(expectedType, actualType, consumer)
        }
    }

    /**
     * Program names are PascalCased before the suffix is appended, whereas getClassIdentifier
     * below keeps the canonical form unchanged.
     */
    private fun getProgramIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("program", IdentifierType.PROGRAM_NAME, src)
        val value = src.canonical.toPascalCase() + suffix
        return CodeIdentifier(src, value)
    }

    private fun getClassIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("class", IdentifierType.CLASS_NAME, src)
        val value = src.canonical + suffix
        return CodeIdentifier(src, value)
    }

    private fun getPropertyIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("property", IdentifierType.FIELD_NAME, src)
        val value = src.canonical.toCamelCase() + suffix
        return CodeIdentifier(src, value)
    }

    private fun getMethodIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("method", IdentifierType.METHOD_NAME, src)
        val value = src.canonical.toCamelCase() + suffix
        return CodeIdentifier(src, value)
    }

    /**
     * Enum constants require a CLASS_NAME identifier and are rendered in upper snake case,
     * matching Kotlin enum constant style.
     */
    private fun getEnumElementIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("enum element", IdentifierType.CLASS_NAME, src)
        val value = src.canonical.toSnakeCase().uppercase() + suffix
        return CodeIdentifier(src, value)
    }

    private fun getModelPackage(context: CodegenContext): String = context.basePackage + ".model"

    private fun getInstructionPackage(context: CodegenContext): String = context.basePackage + ".instruction"

    private fun getEventPackage(context: CodegenContext): String = context.basePackage + ".event"

    /**
     * Every output file goes through here. It renders with the context's indent size and resolves
     * the file name against the context's own path.
     */
    private fun renderFile(
        context: CodegenContext,
        file: DSL.SourceFile,
        fileName: String,
    ): PreparedFile {
        val content = CodeRenderer(indentSize = context.indent).renderFile(file)
        return PreparedFile(context.getFilePath(fileName), content)
    }

    /**
     * Computes each field's offset as the running sum of earlier field sizes, with no alignment.
     * For fields u8, u64 and string, the offsets are Fixed(0), Fixed(1) and Fixed(9). The string's
     * Variable size is then carried into any later offsets.
     */
    private fun prepareFieldConfigs(
        context: CodegenContext,
        fields: List<Field>,
        nameSuffix: String = "",
    ): List<FieldConfig> {
        var nextOffset: TypeSize = TypeSize.Fixed(0)

        return fields.map { field ->
            val name = getPropertyIdentifier(field.name, nameSuffix)
            val classRef = getTypeReference(context, field.value)
            val propertyDef = DSL.Property(name.value, classRef)
            val codec = getValueCodec(context, field.value)
            val size = calculateTypeSize(context, field.value)

            val offset = nextOffset
            nextOffset = nextOffset + size

            FieldConfig(field.name, propertyDef, codec, offset, size)
        }
    }

    /**
     * Flattens nested account groups and maps each signer and writable combination to one of four
     * account wrapper types. The fullPath keeps the group identifiers plus the account's own name,
     * so accounts with the same name in different groups stay distinct.
     */
    private fun prepareAccountConfigs(
        accounts: List<AccountReferenceItem>,
        nameSuffix: String = "",
    ): List<AccountConfig> {
        val acctList = mutableListOf<AccountReference>()
        for (acct in accounts) {
            acctList.addAll(acct.flatten())
        }
        return acctList.map {
            val name = getPropertyIdentifier(it.name, nameSuffix).value
            val accountType =
                when {
                    it.signer && it.writable -> DSL.ClassReference.from(SignerWritable::class)
                    it.signer && !it.writable -> DSL.ClassReference.from(SignerReadOnly::class)
                    !it.signer && it.writable -> DSL.ClassReference.from(AccountWritable::class)
                    // The four branches cover every combination of the two booleans, so the else
                    // branch cannot be reached.
                    !it.signer && !it.writable -> DSL.ClassReference.from(AccountReadOnly::class)
                    else -> throw Exception("unreachable")
                }

            // Optional accounts stop generation with an exception instead of producing code.
            if (it.optional) {
                throw Exception("optional accounts are not supported")
            }

            val fullAccountPath = it.path + listOf(it.name)
            AccountConfig(name, accountType, it.address, fullAccountPath, it.pda, it.relations)
        }
    }

    /**
     * A struct or variant is the sum of its field sizes, and an alias has the size of its
     * underlying type. An enum adds one discriminant byte to the variant size only when all
     * variants report the same size. Variants (u32) and (u32) give Fixed(5), while () and (u32)
     * give Variable.
     */
    private fun calculateDefinedTypeSize(context: CodegenContext, type: DefinedType): TypeSize =
        when (type) {
            is StructDefType -> type.fields.map { calculateTypeSize(context, it.value) }
                .fold(TypeSize.Fixed(0) as TypeSize) { acc, next -> acc + next }
            is AliasedDefType ->
                calculateTypeSize(context, type.underlying)
            is EnumDefType -> {
                val variantSizes = type.variants
                    .map { calculateDefinedTypeSize(context, it) }
                    .toSet()
                    .let { if (it.size == 1) it.first() else TypeSize.Variable }
                TypeSize.Fixed(1) + variantSizes
            }
            is EnumVariantDefType -> type.fields.map { calculateTypeSize(context, it.value) }
                .fold(TypeSize.Fixed(0) as TypeSize) { acc, next -> acc + next }
        }

    /**
     * Referenced type sizes are memoized in context.knownTypeSizes, so each defined type is
     * measured once. A reference to a name missing from definedTypes fails with a
     * NullPointerException. Lists and both option kinds are Variable, because their encoding
     * length depends on the value.
     */
    private fun calculateTypeSize(
        context: CodegenContext,
        type: Type
    ): TypeSize =
        when (type) {
            is ReferencedType ->
                if (!context.knownTypeSizes.containsKey(type.name)) {
                    context.program.definedTypes.firstOrNull { it.name == type.name }!!
                        .let { definedType -> calculateDefinedTypeSize(context, definedType.type) }
                        .let { size ->
                            context.knownTypeSizes[type.name] = size
                            size
                        }
                } else {
                    context.knownTypeSizes[type.name]!!
                }
            is ArrayType ->
                calculateTypeSize(context, type.element)
                    .let {
                        // Fixed arrays multiply the element size by the length, so [u16; 4] is
                        // Fixed(8). A variable-size element makes the whole array Variable.
                        when (it) {
                            is TypeSize.Fixed -> TypeSize.Fixed(it.size * type.size)
                            is TypeSize.Variable -> TypeSize.Variable
                        }
                    }
            is PrimitiveType ->
                getPrimitiveTypeSize(type)
            is ListType,
            is OptionType,
            is COptionType ->
                TypeSize.Variable
        }

    /**
     * Sizes are in bytes per primitive. Bytes and strings are Variable because their encoded
     * length depends on content, and a public key takes Address.PUBLIC_KEY_LENGTH.
     */
    private fun getPrimitiveTypeSize(type: PrimitiveType): TypeSize =
        when (type) {
            PrimitiveType.BOOLEAN -> TypeSize.Fixed(1)
            PrimitiveType.U8 -> TypeSize.Fixed(1)
            PrimitiveType.I8 -> TypeSize.Fixed(1)
            PrimitiveType.U16 -> TypeSize.Fixed(2)
            PrimitiveType.I16 -> TypeSize.Fixed(2)
            PrimitiveType.U32 -> TypeSize.Fixed(4)
            PrimitiveType.I32 -> TypeSize.Fixed(4)
            PrimitiveType.U64 -> TypeSize.Fixed(8)
            PrimitiveType.I64 -> TypeSize.Fixed(8)
            PrimitiveType.U128 -> TypeSize.Fixed(16)
            PrimitiveType.I128 -> TypeSize.Fixed(16)
            PrimitiveType.U256 -> TypeSize.Fixed(32)
            PrimitiveType.I256 -> TypeSize.Fixed(32)
            PrimitiveType.F32 -> TypeSize.Fixed(4)
            PrimitiveType.F64 -> TypeSize.Fixed(8)
            PrimitiveType.BYTES -> TypeSize.Variable
            PrimitiveType.STRING -> TypeSize.Variable
            PrimitiveType.PUBLIC_KEY -> TypeSize.Fixed(Address.PUBLIC_KEY_LENGTH)
        }

    /**
     * Adds layout metadata to a generated companion: a private map from each property to its
     * offset, filled once by makeOffsetsMap, a size override, and getFieldOffset. The property
     * references name the generated class, so className must be that class's simple name.
     */
    private fun DSL.Class.addFieldOffsetsAndSize(
        fieldConfigs: List<FieldConfig>,
        className: String
    ) {
        // generate fieldOffsets property
        val fieldOffsetMapType = DSL.ClassReference.from(Map::class)
            .withGeneric(
                DSL.ClassReference
                    .from(KProperty::class)
                    .withGeneric(DSL.SpecifierStar)
            )
            .withGeneric(DSL.ClassReference.from(TypeSize::class))
        addProperty(
            "fieldOffsets",
            fieldOffsetMapType,
            DSL.Modifier.PRIVATE,
            default = "makeOffsetsMap()"
        )

        // calculate and add total size property
        val size = fieldConfigs.lastOrNull()
            ?.let { it.offset + it.size }
            ?: TypeSize.Fixed(0)
        val classRef = TypeSize::class
        // The computed TypeSize's string form is pasted as source right after "TypeSize.". The
        // same happens for the offsets in makeOffsetsMap below.
        addProperty(
            "size",
            classRef,
            DSL.Modifier.OVERRIDE,
            default = "TypeSize.$size"
        )

        // add getFieldOffset method
        addMethod(
            "getFieldOffset",
            DSL.Modifier.OVERRIDE
        ) {
            addParameter(
                "field",
                DSL.ClassReference.from(KProperty::class).withGeneric(DSL.SpecifierStar)
            )
            returns(DSL.ClassReference.from(TypeSize::class))
            // The non-null assertion means that asking for a property not declared by this class
            // throws at runtime instead of returning null.
            codeSimple("fieldOffsets[field]!!")
        }

        // add makeOffsetsMap method
        addMethod("makeOffsetsMap", DSL.Modifier.PRIVATE) {
            returns(fieldOffsetMapType)
            code {
                line("val result: Map<KProperty<*>, TypeSize> = mapOf(")
                withIndent(2) {
                    fieldConfigs.forEach { fieldConfig ->
                        line("$className::${fieldConfig.property.name} to TypeSize.${fieldConfig.offset},")
                    }
                }
                line(")")
                line("")
                line("return result")
            }
        }
    }

    /**
     * Returns the full paths, by source name, of accounts that have a PDA or relations, ordered so
     * that every account appears after the accounts its seeds refer to. writeInstructionBody emits
     * PDAs in this order, so each derived address can be used as a seed later. Plain accounts take
     * part in resolution but are filtered out of the result.
     */
    private fun preparePDAAccounts(accounts: List<AccountReferenceItem>): List<List<String>> {
        // discover PDA deps
        val deps = HashMap<List<String>, List<List<String>>?>()
        accounts.forEach { item -> discoverPDADeps(item, listOf(), deps) }

        // resolve PDA deps until none are left, in at most 16 rounds
        val resolved = HashMap<List<String>, Pair<Int, Boolean>>()
        val unresolved = deps.toMutableMap()
        var lastResolved = 0
        for (i in 0 until 16) {
            val found = resolveDeps(unresolved, resolved, lastResolved)
            lastResolved += found
            // Resolution stops early once every account is placed. An account whose seeds name an
            // account that never resolves, or that sits in a dependency cycle, is left unresolved
            // and triggers the exception below.
            if (unresolved.isEmpty()) {
                break
            }
        }
        if (unresolved.isNotEmpty()) {
            throw Exception("Failed to resolve all account dependencies")
        }
        // Sorting by the recorded order numbers turns resolution order into emission order. For
        // example, user (plain), vault (constant seeds) and token (seeded by vault) yield [vault,
        // token].
        return resolved
            .filterValues { (_, hasDeps) -> hasDeps }
            .toList()
            .sortedBy { it.second.first }
            .map { (account, _) -> account }
    }

    /**
     * Records for each account path what it depends on. Null means no PDA and no relations. An
     * empty list means the PDA uses only constants or arguments. Otherwise the list holds the
     * first dotted segment of each account seed or account program, so the seed path "pool.mint"
     * becomes ["pool"]. A relation-only account depends on its first relation.
     */
    private fun discoverPDADeps(
        item: AccountReferenceItem,
        path: List<String>,
        deps: HashMap<List<String>, List<List<String>>?>
    ) {
        when (item) {
            is AccountReference -> {
                val pda = item.pda
                val value = when {
                    pda == null && item.relations.isEmpty() ->
                        null
                    pda == null && item.relations.isNotEmpty() ->
                        listOf(listOf(item.relations.first().source))
                    pda != null && !pda.isDependentOnOtherAccount ->
                        listOf()
                    pda != null && pda.isDependentOnOtherAccount -> {
                        val pdaAccounts = pda.seeds + listOfNotNull(pda.program)
                        pdaAccounts
                            .filterIsInstance<PDAConfig.SeedAccount>()
                            .map { account ->
                                account.path.split(".")
                                    .slice(0 until 1)
                            }
                    }
                    else -> throw Exception("unreachable")
                }
                val newPath = path + listOf(item.name.source)
                deps[newPath] = value
            }
            is AccountReferenceMultiple -> {
                // Groups add their own name to the path prefix and recurse, so keys match the
                // source-name fullPath used in buildInstructionClass.
                val newPath = path + listOf(item.name.source)
                item.references.forEach { reference -> discoverPDADeps(reference, newPath, deps) }
            }
        }
    }

    /**
     * Runs one pass over a snapshot of the remaining accounts. The snapshot is needed because
     * addResolved removes entries from the same map during the loop. Order numbers continue from
     * lastResolved + 1, and the count of accounts placed in this pass is returned so the caller
     * can advance the numbering.
     */
    private fun resolveDeps(remaining: Map<List<String>, List<List<String>>?>, resolved: HashMap<List<String>, Pair<Int, Boolean>>, lastResolved: Int): Int {
        // Both counters are mutable holders because addResolved must advance them on behalf of
        // this function.
        val idx = Ref.IntRef().apply { element = lastResolved + 1 }
        val found = Ref.IntRef()
        remaining.toList().forEach { (account, deps) ->
            if (deps == null) { //null deps are always added, marked as not resolved
                addResolved(resolved, idx, found, remaining, account, false)
                return@forEach
            }
            
            if (deps.isEmpty()){ //deps of size 0 can be immediately resolved.
                addResolved(resolved, idx, found, remaining, account, true)
                return@forEach
            }
            // Dependencies recorded earlier in this same pass count as resolved, so a chain can
            // finish in fewer passes depending on iteration order.
            if (deps.all { it in resolved }){
                addResolved(resolved, idx, found, remaining, account, true)
            }
        }
        
        return found.element
    }

    /**
     * Records account at the next order number (idx) with its hasDeps flag, advances idx and the
     * per-pass counter found, and takes the account out of remaining. remaining is the mutable
     * map preparePDAAccounts passes to resolveDeps, which only types it as read-only.
     */
    private fun addResolved(
        resolved: HashMap<List<String>, Pair<Int, Boolean>>,
        idx: Ref.IntRef,
        found: Ref.IntRef,
        remaining: Map<List<String>, List<List<String>>?>,
        account: List<String>,
        hasDeps: Boolean,
    ) {
        resolved[account] = idx.element to hasDeps
        idx.element++
        found.element++
        (remaining as MutableMap<List<String>, List<List<String>>?>).remove(account)
    }

    /**
     * Resolves a dotted field path inside an account's content struct to a byte offset and size in
     * the raw account data. It looks up the layout that createStruct cached for the
     * "<Account>Content" class. When that class was not generated, generation stops with an
     * exception.
     */
    private fun findFieldForPDA(context: CodegenContext, accountRefName: String, path: List<String>): FieldConfig {
        val accountContentName = "${accountRefName}Content"
        val accountFields = context.get<List<FieldConfig>>(STRUCT_FIELDS_CACHE_KEY, accountContentName)
            ?: throw Exception("Struct for account $accountRefName not found")
        val config = traverseStructFields(context, path, accountFields)
        return config.copy(offset = config.offset + TypeSize.Fixed(Discriminator.ANCHOR_DISCRIMINATOR_SIZE)) // add 8 for anchor discriminator
    }

    /**
     * Walks nested struct fields by source name and sums offsets level by level. For the path
     * ["config", "authority"], with config at Fixed(8) in the content and authority at Fixed(1)
     * inside config, the result is Fixed(9). The path must be non-empty, and each intermediate
     * field's type must be a struct cached under its class name.
     */
    private fun traverseStructFields(context: CodegenContext, path: List<String>, fields: List<FieldConfig>): FieldConfig {
        val pathDecon = path.first() to path.drop(1)
        val field = fields.find { pathDecon.first == it.name.source }
            ?: throw Exception("Could not find field for subpath ${path.joinToString(".")}")
        if (pathDecon.second.isEmpty()) return field
        //its gotta be another struct
        val innerFields: List<FieldConfig> = context.get<List<FieldConfig>>(STRUCT_FIELDS_CACHE_KEY, field.property.type.classReference.name)
            ?: throw Exception("Could not find inner struct for path ${path.joinToString(".")}")

        val inner = traverseStructFields(context, pathDecon.second, innerFields)
        //add the field offset
        return inner.copy(offset = inner.offset + field.offset)
    }

    /**
     * Fills the program class. It holds a private instruction builder and a Methods enum mapping
     * every instruction ID to its discriminator and its instruction companion, which acts as
     * parser. It also gets one method per instruction that builds the instruction and adds it to
     * the builder, and a companion that acts as ProgramID, invocation parser and event parser.
     */
    private fun buildProgramClass(
        instructionDescriptors: List<InstructionDescriptor>,
        context: CodegenContext,
        sourceFile: DSL.SourceFile,
        programClass: DSL.Class
    ): Unit = with(programClass) {
        implements(ProgramInvocationParser::class, "this")
        implements(EventParser::class, "this")

        primary {
            addProperty("builder", InstructionBundleBuilder::class, DSL.Modifier.PRIVATE)
        }

        addEnumClass("Methods") {
            val programMethodsType = DSL.ClassReference.from(ProgramMethods::class)
                .withGeneric(DSL.SpecifierClass(Discriminator::class))
            implements(programMethodsType)

            primary {
                addProperty("id", Discriminator::class, DSL.Modifier.OVERRIDE)
                addProperty("parser", ProgramMethodInvocationParser::class, DSL.Modifier.OVERRIDE)
            }

            context.program.instructions.forEach { instruction ->
                val instructionClass = getInstructionClassReference(context, instruction)
                val instructionMethodID = getInstructionMethodID(instruction)
                // The enum value pairs the instruction companion's discriminator with the
                // companion itself. Writing the class name as an expression refers to its
                // companion object, which implements ProgramMethodInvocationParser.
                val value = listOf(
                    "${instructionClass.name}.discriminator",
                    instructionClass.name
                ).joinToString(", ")
                addEnumVariantWithValue(instructionMethodID, value)
                sourceFile.addImport(instructionClass)
            }
        }

        instructionDescriptors.forEach { instruction ->
            val methodName = getMethodIdentifier(
                instruction.name.copy(type = Identifier.IdentifierType.METHOD_NAME),
            )
            // The method is suspend only when some seed must be fetched over RPC. Its parameter
            // order is rpc, then explicit accounts as plain Address, then arguments, and the call
            // below passes values in that same order.
            addMethod(
                methodName.value, *(if (instruction.requiresFetcher) arrayOf(DSL.Modifier.SUSPEND) else arrayOf())
            )  {
                if (instruction.requiresFetcher) {
                    addParameter("rpc", RPC::class)
                }
                if (instruction.requiresPDAConstructor) {
                    returns(instruction.pdaAccountRef!!)
                    sourceFile.addImport(instruction.pdaAccountRef!!)
                }

                instruction.explicitAccounts.forEach {
                    addParameter(name = it.name, cls = Address::class)
                }
                instruction.arguments.forEach {
                    addParameter(name = it.property.name, type = it.property.type)
                }

                // The call passes values positionally. Explicit accounts are exactly the
                // non-fixed, non-PDA, non-relation accounts, which matches the parameter list of
                // createResolvingPDAsAndRelations and, without PDAs, the data class constructor,
                // all in accountConfigs order.
                code {
                    if (instruction.requiresPDAConstructor){
                        line("val result = ${instruction.classRef.name}.createResolvingPDAsAndRelations(")
                    } else{
                        line("val result = ${instruction.classRef.name}(")
                    }

                    withIndent(2) {
                        if (instruction.requiresFetcher) {
                            line("rpc,")
                        }

                        instruction.explicitAccounts.forEach {
                            sourceFile.addImport(it.type)
                            // Each raw Address parameter is wrapped in its account type, such as
                            // SignerWritable(ownerAccount), before being passed on.
                            line("${it.type.name}(${it.name}),")
                        }
                        line()
                        instruction.arguments.forEach {
                            line("${it.property.name},")
                        }
                    }
                    line(")")
                    line()
                    line("builder.addInstruction(result)")
                    // When PDAs were derived, the method returns the holder so that callers can
                    // learn the addresses that were computed for them.
                    if (instruction.requiresPDAConstructor) {
                        line("return result.getPDAs()")
                    }
                }
            }
        }

        companion {
            implements(ProgramID::class)
            sourceFile.addImport("io.norvero.blockchain.solana.core.programparser.createParser")
            // Invocation parsing is delegated to createParser, keyed by Discriminator and resolved
            // through the Methods enum entries declared above.
            implements(
                ProgramInvocationParser::class, "createParser<Discriminator, Methods>(Discriminator)",
            )
            implements(EventParser::class)

            addProperty(
                "programID", Address::class, DSL.Modifier.OVERRIDE,
                default = "Address(\"${context.program.address.toBase58()}\")"
            )
            val events = context.program.events.map { getEventClassReference(context, it) }
            // The parser map is keyed by each event companion's discriminator. A program without
            // events gets an empty map.
            addProperty("eventParser", AnchorEventParser::class, DSL.Modifier.PRIVATE) {
                line("AnchorEventParser(mapOf(")
                withIndent(3) {
                    events.forEach {
                        line("${it.name}.discriminator to ${it.name},")
                    }
                }
                line("))")
            }


            addMethod("parseEvent", DSL.Modifier.OVERRIDE) {
                addParameter("src", ByteArray::class)
                returns(DSL.ClassReference.from(io.norvero.blockchain.solana.core.Event::class), true)
                codeSimple("eventParser.parseEvent(src)")
            }
        }
    }

    private fun writeStructReadBody(
        fieldConfigs: List<FieldConfig>,
        className: String,
        sourceFile: DSL.SourceFile,
        code: IndentWriter.Writer
    ) {
        fieldConfigs.forEach{
            code.line("val ${it.property.name} = reader.readValue(${it.codec.id})")
            sourceFile.addAllImports(it.codec.classRefs)
        }

        code.line("")
        code.line("return $className(")
        code.withIndent(1) {
            fieldConfigs.forEach {
                val property = it.property
                line("${property.name} = ${property.name},")
            }
        }
        code.line(")")
    }

    private fun writeEnumVariantReadBody(
        fieldConfigs: List<FieldConfig>,
        variantName: CodeIdentifier,
        sourceFile: DSL.SourceFile,
        code: IndentWriter.Writer
    ) {
        //discriminator is always 1 byte
        code.line("reader.skip(1)")
        fieldConfigs.forEach{
            code.line("val ${it.property.name} = reader.readValue(${it.codec.id})")
            sourceFile.addAllImports(it.codec.classRefs)
        }

        code.line("")
        code.line("return $variantName(")
        code.withIndent(1) {
            fieldConfigs.forEach {
                line("${it.property.name} = ${it.property.name},")
            }
        }
        code.line(")")
    }

    /**
     * Emits one list element per seed, in IDL order, because the seed order determines the derived
     * address. Constant seeds become byteArrayOf literals. Argument seeds must name a top-level
     * argument and use its "Field" property. Account seeds either use the referenced account's
     * address bytes or read a slice of its data at runtime.
     */
    private fun IndentWriter.Writer.writePdaSeeds(
        account: AccountReference,
        instruction: Instruction,
        preparedFields: List<FieldConfig>,
        sourceFile: DSL.SourceFile,
        preparedAccounts: Map<List<String>, AccountConfig>,
        context: CodegenContext,
        pdaAccountName: List<String>,
    ) {
        // Prepare data for writing
        account.pda!!.seeds.forEach { seed ->
            val seedLine = when (seed) {
                is PDAConfig.SeedConst -> {
                    "byteArrayOf(${seed.value.joinToString(", ")}),"
                }
                is PDAConfig.SeedArgument -> {
                    if (seed.path.contains(".")) {
                        throw IllegalArgumentException("Argument namespaces are not supported")
                    }

                    val arg = instruction.arguments
                        .find { it.name.source == seed.path }
                        ?: throw Exception("Argument seed named ${seed.path} not found in instruction")
                    val argFieldName = getPropertyIdentifier(arg.name, "Field")
                    val prepArg = preparedFields.find { field ->
                        field.property.name == argFieldName.value
                    } ?: throw Exception("Argument seed named ${seed.path} not found in prepared fields")

                    // A string seeds with its raw UTF-8 bytes and a bytes argument with the bytes
                    // themselves, as Anchor does; other arguments are serialized with their own
                    // codec, so the seed bytes match the argument's binary encoding.
                    when (arg.value) {
                        PrimitiveType.STRING -> "${prepArg.property.name}.toByteArray(),"
                        PrimitiveType.BYTES -> "${prepArg.property.name},"
                        else -> {
                            sourceFile.addImport("io.norvero.blockchain.solana.bincodec.BinaryWriter.Companion.buildData")
                            sourceFile.addAllImports(prepArg.codec.classRefs)
                            "buildData { writeValue(${prepArg.property.name}, ${prepArg.codec.id}) },"
                        }
                    }
                }
                is PDAConfig.SeedAccount -> {
                    // Fetches value of account field used as a seed.
                    // We're assuming that namespace means another account provided
                    // by user, not some info in IDL

                    // Prepare seed data
                    val accountNamespace = seed.path.split(".").slice(0..0)
                    // The seed path "pool.config.authority" splits into the account namespace
                    // ["pool"] and the field path ["config", "authority"]. The namespace is
                    // resolved among accounts in the same group as the PDA account.
                    val fieldPath = seed.path.split(".").drop(1)
                    val accountPath = account.path.map { it.source } + accountNamespace
                    val preparedAccount = preparedAccounts[accountPath]!!

                    // A bare account name seeds with that account's address. A deeper path needs
                    // the account's type name, given by seed.account, to find its content layout.
                    if (fieldPath.isEmpty()) {
                        "${preparedAccount.name}.address.toByteArray(),"
                    } else {
                        val accountTypeName = seed.account
                            ?: throw IllegalArgumentException("Missing account name for pda ${pdaAccountName}")
                        if (account.pda.program != null) {
                            TODO("using other program's accounts in SeedAccount is not supported yet")
                        }
                        val fieldConfig = findFieldForPDA(context, accountTypeName, fieldPath)

                        // Fetch account data and extract the correct value
                        sourceFile.addImport("io.norvero.blockchain.solana.anchor.fetchAccountSlice")
                        // Offset and size must both be Fixed, because they are baked into the
                        // generated fetchAccountSlice call as integer literals. A Variable value
                        // stops generation with IllegalArgumentException.
                        require(fieldConfig.offset is TypeSize.Fixed) {
                            "TODO: Non-fixed field offsets for pda seeds are not supported for now"
                        }
                        require(fieldConfig.size is TypeSize.Fixed) {
                            "TODO: Non-fixed-sized field for pda seeds are not supported for now"
                        }
                        "fetchAccountSlice(rpc, ${preparedAccount.name}.address, ${fieldConfig.offset.size}, ${fieldConfig.size.size}),"
                    }

                }
            }
            line(seedLine)
        }
    }

    /**
     * Emits the body of createResolvingPDAsAndRelations. Fixed-address accounts become locals
     * first. Then, for each PDA in dependency order, it emits a seed list, a program ID and the
     * derived address, and finally it builds the instruction with named arguments. Following
     * orderedPDAs guarantees that any account used as a seed is already declared as a local.
     */
    private fun IndentWriter.Writer.writeInstructionBody(
        preparedPDAs: List<AccountConfig>,
        sourceFile: DSL.SourceFile,
        orderedPDAs: List<List<String>>,
        className: String,
        preparedAccounts: Map<List<String>, AccountConfig>,
        accounts: List<AccountReference>,
        context: CodegenContext,
        instruction: Instruction,
        preparedFields: List<FieldConfig>,
    ) {
        // Instantiate pre-defined addresses
        preparedPDAs.forEach {
            if (it.address != null) {
                sourceFile.addImport(Address::class)
                sourceFile.addImport(it.type)
                line("val ${it.name} = ${it.type.name}(Address(\"${it.address}\"))")
            }
        }
        // Generate PDAs and pass them to the instruction
        orderedPDAs.forEach { pdaAccountName ->
            val preparedPDA = preparedAccounts[pdaAccountName]!!

            // Matches the flattened AccountReference whose group path and name equal the prepared
            // account's fullPath, so that its PDA definition can be read.
            val pdaAccount = accounts.find { it.path == preparedPDA.fullPath.dropLast(1) && it.name == preparedPDA.fullPath.last() }
                ?: throw Exception("Failed to find account for ${preparedPDA.fullPath}")

            // Get PDA seeds
            val fullSeedsName = preparedPDA.name + "PDASeeds"
            if (pdaAccount.relations.isNotEmpty()) {
                val relation = pdaAccount.relations.first()
                getPropertyIdentifier(relation, "Account")
                // DISABLING RELATIONS FOR NOW
                // Relation holds reference to accounts in the same namespace/level of current pda account
                // If it's one of the accounts, then it's either passed manually or also defined by pda/relation
                TODO("Relations are disabled for now. See comments")
                /*
                Example:
                "vault": Account<PoolVault>
                "vault_token": Account<TokenAccount> {
                    lock.authority == &vault
                }

                In this case, for PDA of "vault_token" we're using relation "vault" to map it to seed.
                For it to work, the codegen needs to know the current generated property name
                of account named as relation "vault"
                which will be different from original name "vault" defaulting to suffix "Account".
                ```
                val pdaSeeds = listOf(vaultAccount, ...)
                 */
            } else {
                // A PDA with no seeds still gets a seed variable, because findProgramAddress below
                // always receives one.
                val seeds = pdaAccount.pda!!.seeds
                if (seeds.isEmpty()) {
                    line("val $fullSeedsName = emptyList<ByteArray>()")
                } else {
                    line("val $fullSeedsName = listOf(")
                    withIndent(1) {
                        writePdaSeeds(pdaAccount, instruction, preparedFields, sourceFile, preparedAccounts, context, pdaAccountName)
                    }
                    line(")")
                }
            }

            // Generate custom PDA program ID
            val pdaProgramIdName = preparedPDA.name + "PDAProgramID"
            // With no custom program, the PDA is derived under this program's own ID. An account
            // program is looked up by the whole dotted path split into segments, without the PDA's
            // group prefix.
            val pdaProgramIsCustom = pdaAccount.pda!!.program != null
            if (pdaProgramIsCustom) {
                val creator = when (val seed = pdaAccount.pda.program!!) {
                    is PDAConfig.SeedConst -> {
                        sourceFile.addImport(Address::class)
                        "Address(byteArrayOf(${seed.value.joinToString(", ")}))"
                    }
                    is PDAConfig.SeedArgument -> {
                        if (seed.path.contains(".")) {
                            throw IllegalArgumentException("Argument namespaces are not supported")
                        }
                        val arg = instruction.arguments
                            .find { it.name.source == seed.path }
                            ?: throw Exception("Argument seed named ${seed.path} not found in instruction")
                        val argFieldName = getPropertyIdentifier(arg.name, "Field")
                        val prepArg = preparedFields.find { field ->
                            field.property.name == argFieldName.value
                        } ?: throw Exception("Argument seed named ${seed.path} not found in prepared fields")

                        sourceFile.addImport("io.norvero.blockchain.solana.bincodec.BinaryWriter.Companion.buildData")
                        sourceFile.addAllImports(prepArg.codec.classRefs)
                        "Address(buildData { writeValue(${prepArg.property.name}, ${prepArg.codec.id}) })"
                    }
                    is PDAConfig.SeedAccount -> {
                        val accountNamespace = seed.path.split(".")
                        val preparedAccount = preparedAccounts[accountNamespace]!!
                        "${preparedAccount.name}.address"
                    }
                }
                line("val $pdaProgramIdName = $creator")
            } else {
                val programClass = getProgramClassReference(context)
                sourceFile.addImport(programClass)
                line("val $pdaProgramIdName = ${programClass.name}.programID")
            }

            // Generate the PDA
            sourceFile.addImport(ProgramDerivedAddress::class)
            // Only the address of the found program address is kept and wrapped in the account
            // type. An account named vault, for example, yields vaultAccount =
            // AccountWritable(ProgramDerivedAddress.findProgramAddress(vaultAccountPDASeeds,
            // vaultAccountPDAProgramID).address).
            line("val ${preparedPDA.name} = ${preparedPDA.type.name}(ProgramDerivedAddress.findProgramAddress($fullSeedsName, $pdaProgramIdName).address)")
            line()
        }

        // Fixed-address accounts are skipped because they are not constructor properties. The
        // accounts override recreates them from their constant addresses.
        line("val result = $className(")
        withIndent(2) {
            preparedPDAs.forEach {
                if (it.address == null) {
                    line("${it.name} = ${it.name},")
                }
            }
            line()
            preparedFields.forEach {
                line("${it.property.name} = ${it.property.name},")
            }
        }
        line(")")

        line()
        line("return result")
    }

    /**
     * Builds the body of an instruction class for createInstruction: constructor properties,
     * method, accounts and data overrides, the PDA holder class and the companion with
     * createResolvingPDAsAndRelations and parse. A created PDA holder class is reported through
     * setPdaHolderClass.
     */
    private fun buildInstructionClass(
        sourceFile: DSL.SourceFile,
        context: CodegenContext,
        generator: AnchorCodeGenerator,
        instructionMethodID: String,
        needsPDAConstructor: Boolean,
        setPdaHolderClass: (DSL.ClassReference) -> Unit,
        instruction: Instruction,
        accountConfigs: List<AccountConfig>,
        fieldConfigs: List<FieldConfig>,
        orderedPDAAccounts: List<List<String>>,
        requiresFetcher: Boolean,
        classReference: DSL.ClassReference,
        className: String,
        instructionAccounts: List<AccountReference>,
        instructionClass: DSL.Class,
    ): Unit = with(instructionClass) {
        sourceFile.packageName = context.currentPackageName

        // Extend base Instruction
        extends(getBaseInstructionReference(context))

        // Add primary constructor
        primary {
            // Non-PDA accounts as properties
            accountConfigs.forEach { account ->
                if (account.address == null) {
                    // Accounts with a fixed address are not stored, since the accounts override
                    // rebuilds them. PDA accounts are still stored as constructor properties.
                    addProperty(account.name, account.type)
                }
            }
            // Arguments as properties
            fieldConfigs.forEach { arg ->
                addProperty(arg.property)
            }
        }

        // Override method property
        addProperty(
            name = "method",
            type = getProgramClassReference(context).getInternalClass("Methods"),
            modifiers = *arrayOf(DSL.Modifier.OVERRIDE),
            default = "Methods.$instructionMethodID"
        )

        // Override accounts property
        addProperty(
            name = "accounts",
            type = List::class,
            modifiers = *arrayOf(DSL.Modifier.OVERRIDE),
            generics = listOf(InstructionAccountReference::class)
        ) {
            // The list follows accountConfigs order, which is the account order the program
            // expects. The generated parse reads instruction.accounts by the same indices, so the
            // two must stay in the same order.
            line("listOf(")
            withIndent(2) {
                accountConfigs.forEach { account ->
                    if (account.address != null) {
                        sourceFile.addImport(Address::class)
                        sourceFile.addImport(account.type)
                        line("${account.type.name}(Address(\"${account.address}\")),")
                    } else {
                        line("${account.name},")
                    }
                }
            }
            line(")")
        }

        // Override data property
        addProperty(
            name = "data",
            type = ByteArray::class,
            modifiers = *arrayOf(DSL.Modifier.OVERRIDE)
        ) {
            // buildMethod prefixes the instruction discriminator, so the arguments are written
            // after it in fieldConfigs order. The generated parse reads them back in the same
            // order.
            line("buildMethod {")
            withIndent(2) {
                fieldConfigs.forEach { arg ->
                    line("writeValue(${arg.property.name}, ${arg.codec.id})")
                    sourceFile.addAllImports(arg.codec.classRefs)
                }
            }
            line("}")
        }

        // Generate PDA helper methods only if there are PDA accounts
        if (needsPDAConstructor) {
            // Create PDA holder class with constructor parameters
            val pdaHolderClass = getInstructionPDAClassReference(context, instruction).also(setPdaHolderClass)
            // Create a map for quick lookup by fullPath
            val accountsByName = accountConfigs.associateBy { it.fullPath.map { id -> id.source } }

            // Holder properties follow `orderedPDAAccounts`. `getPDAs` passes its
            // arguments positionally in the same order, so the two loops must match.
            addDataClass(pdaHolderClass.name) {
                primary {
                    orderedPDAAccounts.forEach { accountName ->
                        val preparedPdaAccount = accountsByName[accountName]!!
                        addProperty(preparedPdaAccount.name, preparedPdaAccount.type)
                    }
                }
            }

            // Method returning the PDA accounts of this instruction
            addMethod("getPDAs") {
                returns(pdaHolderClass)
                code {
                    line("return ${pdaHolderClass.name}(")
                    withIndent(1) {
                        orderedPDAAccounts.forEach { name ->
                            val preparedPdaAccount = accountsByName[name]!!
                            line("${preparedPdaAccount.name},")
                        }
                    }
                    line(")")
                }
            }
        }

        // Companion object for ProgramMethodInvocationParser
        companion {
            // Implement ProgramMethodInvocationParser interface
            implements(DSL.ClassReference.from(ProgramMethodInvocationParser::class))

            // Add instruction discriminator as companion property
            val disc = Discriminator.getInstructionDiscriminator(
                instruction.name,
                instruction.discriminator
            )
            addProperty(
                name = "discriminator",
                type = Discriminator::class,
                default = disc.toKotlinSource()
            )

            // Add createResolvingPDAsAndRelations method if needed
            if (needsPDAConstructor) {
                // PDA membership and lookups use source-name paths. An account becomes a parameter
                // only when it is neither derived nor fixed, mirroring explicitAccounts in
                // createInstruction.
                val pdaAccountSet = orderedPDAAccounts.toSet()
                val accountsByFullName = accountConfigs.associateBy { it.fullPath.map { id -> id.source } }
                val accountNameMap = accountConfigs.associateWith { it.fullPath.map { id -> id.source } }

                addMethod(
                    "createResolvingPDAsAndRelations",
                    *if (requiresFetcher) {
                        arrayOf(DSL.Modifier.SUSPEND)
                    } else {
                        arrayOf()
                    }
                ) {
                    if (requiresFetcher) {
                        addParameter("rpc", RPC::class)
                    }

                    // Add parameters for non-PDA accounts and arguments
                    accountConfigs.forEach { account ->
                        val accountName = accountNameMap[account]!!
                        if (accountName !in pdaAccountSet && account.address == null) {
                            // Add as parameter
                            addParameter(account.name, account.type)
                        }
                    }

                    fieldConfigs.forEach { arg ->
                        addParameter(arg.property.name, arg.property.type)
                    }

                    returns(classReference)
                    code {
                        writeInstructionBody(
                            preparedPDAs = accountConfigs,
                            sourceFile = sourceFile,
                            orderedPDAs = orderedPDAAccounts,
                            className = className,
                            preparedAccounts = accountsByFullName,
                            accounts = instructionAccounts,
                            context = context,
                            instruction = instruction,
                            preparedFields = fieldConfigs,
                        )
                    }
                }
            }

            // Add parse method
            addMethod(
                name = "parse",
                modifiers = *arrayOf(DSL.Modifier.OVERRIDE)
            ) {
                addParameter("instruction", UnknownProgramInstruction::class)
                addParameter("reader", BinaryReader::class)
                returns(classReference)

                code {
                    // Parse accounts
                    accountConfigs.forEachIndexed { idx, acc ->
                        if (acc.address != null) {
                            line("val ${acc.name} = ${acc.type.name}(Address(\"${acc.address}\"))")
                        } else {
                            // The index comes from the position in accountConfigs, including
                            // fixed-address accounts, which keep their slot but are rebuilt from
                            // the constant.
                            line("val ${acc.name} = ${acc.type.name}(instruction.accounts[$idx])")
                        }
                    }
                    line()

                    fieldConfigs.forEach { arg ->
                        line("val ${arg.property.name} = reader.readValue(${arg.codec.id})")
                    }
                    line()
                    line("val result = $className(")
                    withIndent(2) {
                        accountConfigs.forEach { account ->
                            if (account.address == null) {
                                line("${account.name} = ${account.name},")
                            }
                        }
                        line()
                        fieldConfigs.forEach { arg ->
                            line("${arg.property.name} = ${arg.property.name},")
                        }
                    }
                    line(")")
                    line()
                    line("return result")
                }
            }
        }
    }

    /**
     * Name is the original IDL identifier, used when matching seed paths by source name. Offset is
     * measured from the start of the enclosing struct, and size and offset are Variable whenever
     * the layout cannot be known ahead.
     */
    private data class FieldConfig(
        val name: Identifier,
        val property: DSL.Property,
        val codec: ValueCodecInfo,
        val offset: TypeSize,
        val size: TypeSize,
    )

    /**
     * Carries what buildProgramClass needs from each instruction. pdaAccountRef is non-null only
     * when a PDA constructor was generated.
     */
    private data class InstructionDescriptor(
        val name: Identifier,
        val classRef: DSL.ClassReference,
        val explicitAccounts: List<AccountConfig>,
        val arguments: List<FieldConfig>,
        val requiresPDAConstructor: Boolean,
        val requiresFetcher: Boolean,
        val pdaAccountRef: DSL.ClassReference?,
        val sourceFile: PreparedFile
    )

    /**
     * toString returns the generated name, so string templates such as "$name.kt" interpolate it
     * directly.
     */
    data class CodeIdentifier(val src: Identifier, val value: String) {
        override fun toString(): String = value
    }

    /**
     * Name is the generated property name and type is one of the four account wrapper classes.
     * fullPath holds the group identifiers plus the account's own identifier.
     */
    private data class AccountConfig(
        val name: String,
        val type: DSL.ClassReference,
        val address: Address?,
        val fullPath: List<Identifier>,
        val pdaConfig: PDAConfig?,
        val relations: List<Identifier>
    ) {
        // An account is derived by the generated code when it has a fixed address, a PDA or relations
        val isInternallyConstructed: Boolean
            get() = address != null || pdaConfig != null || relations.isNotEmpty()
    }

    // A codec id together with the class references it needs.
    data class ValueCodecInfo(val id: String, val classRefs: List<DSL.ClassReference> = listOf()) {
        /**
         * This overload and the one below let codecs be declared either with DSL references or
         * with Kotlin classes. Both turn into the same list of imports.
         */
        constructor(id: String, vararg classRef: DSL.ClassReference) : this(id, classRef.toList())
        constructor(id: String, vararg cls: KClass<*>) : this(
            id,
            cls.map { DSL.ClassReference.from(it) }
        )

        /**
         * The KClass overload converts the classes to DSL references and delegates to the
         * format-based wrap below, which appends them to the imports already collected.
         */
        fun wrap(outer: String, vararg outerRefs: KClass<*>): ValueCodecInfo =
            wrap(outer, *outerRefs.map { DSL.ClassReference.from(it) }.toTypedArray())

        // outer is a format string that receives the current id.
        fun wrap(outer: String, vararg outerRefs: DSL.ClassReference): ValueCodecInfo =
            ValueCodecInfo(outer.format(id), classRefs + outerRefs.toList())
    }

    companion object {
        /**
         * Indent width used by CodeRenderer when the caller gives none.
         */
        const val DEFAULT_INDENT = 4

        /**
         * Namespace under which createStruct stores and findFieldForPDA and traverseStructFields
         * read struct field layouts in the context.
         */
        const val STRUCT_FIELDS_CACHE_KEY = "structFields"
    }

}
