package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Account
import io.norvero.blockchain.solana.anchor.model.Event
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition
import io.norvero.blockchain.solana.anchor.model.TypeDefinition
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.codegen.DSL
import io.norvero.codegen.PreparedFile
import io.norvero.codegen.PreparedFileSet

class AnchorCodeGenerator {
    fun generateProgramLibrary(
        program: ProgramDefinition,
        basePackage: String, basePath: String,
        indent: Int = DEFAULT_INDENT,
    ): PreparedFileSet {
        // All sub-contexts derive from this root, so every generated package sits under
        // basePackage with the same indent and program.
        val rootContext = CodegenContext(basePackage, program, indent)
        val modelContext = rootContext.withSubPackages("model")
        val typeFiles = program.definedTypes.map {
            createNamedType(modelContext, it)
        }

        val accountFileSets = program.accounts.map {
            createAccountContentType(modelContext, it)
        }
        // Each pair from createAccountContentType holds the class reference first and the
        // generated file second; the files are emitted and the references feed createAccount.
        val accountContentFiles = accountFileSets.map { it.second }
        val accountContentRefs = accountFileSets.map { it.first }

        val accountContext = rootContext.withSubPackages("account")
        // The zip pairs each account with its content reference by position, so this relies on
        // accountFileSets having been built from program.accounts in the same order and with the
        // same length.
        val accountFiles = program.accounts.zip(accountContentRefs).map {
            createAccount(accountContext, it.first, it.second)
        }

        val instructionContext = rootContext.withSubPackages("instruction")
        val baseInstructionFile = createBaseInstruction(instructionContext)
        // The descriptors are kept, not just their files, because createProgramFile needs them to
        // build the program class that exposes every instruction.
        val instructionDescriptors = program.instructions.map { createInstruction(instructionContext, it) }
        val instructionFiles = instructionDescriptors.map { it.sourceFile }

        val eventContext = rootContext.withSubPackages("event")
        val eventFiles = program.events.map {
            createEvent(eventContext, it)
        }

        val programCtx = rootContext.withSubPackages("program")
        val programFile = createProgramFile(programCtx, instructionDescriptors)

        // The program file and the base instruction file come first, followed by the per-kind
        // groups in the same order the model was walked.
        val files = listOf(
            programFile,
            baseInstructionFile
        ) + typeFiles + accountContentFiles + accountFiles + instructionFiles + eventFiles

        return PreparedFileSet(basePath, files)
    }

    private fun createProgramFile(context: CodegenContext, instructionDescriptors: List<InstructionDescriptor>): PreparedFile {
        val programClassName = getProgramIdentifier(context.program.name, "Program")
        val keyFile = DSL.kotlin {
            this.setPackageName(context.currentPackageName)

            this.addMethod(
                name = "add${programClassName.value}Parser",
                returnType = DSL.ClassReference.from(TransactionParserBuilder::class),
            ) {
                this.code {
                    line("addParser(${programClassName.value})")
                }
            }

            val programPropertyName = getPropertyIdentifier(context.program.name.copy(
                type = Identifier.IdentifierType.FIELD_NAME,
            ))

            // Extension property on InstructionBundleBuilder that exposes the program class
            this.addProperty(
                name = programPropertyName.value,
                type = getProgramClassReference(context),
                receiver = DSL.ClassReference.from(InstructionBundleBuilder::class),
                initializer = "${programClassName.value}(this)"
            )

            this.addImport("${getInstructionPackage(context)}.*")
            // The event package is imported only when the program declares events, so a program
            // without events gets no wildcard import for a package that is never generated.
            if (context.program.events.isNotEmpty()) {
                this.addImport("${getEventPackage(context)}.*")
            }

            this.addClass(programClassName.value) {
                buildProgramClass(instructionDescriptors, context, this@kotlin, this)
            }
        }

        // This interpolates the identifier object itself rather than its value, so the file name
        // depends on the identifier's string form.
        val outputFileName = "$programClassName.kt"

        return renderFile(context, keyFile, outputFileName)
    }

    private fun getInstructionClassReference(context: CodegenContext, instruction: Instruction): DSL.ClassReference {
        val className = "${instruction.name.canonical.toPascalCase()}Instruction"
        val packageName = getInstructionPackage(context)
        return DSL.ClassReference(packageName, className)
    }

    private fun getInstructionPDAClassReference(context: CodegenContext, instruction: Instruction): DSL.ClassReference {
        val className = "${instruction.name.canonical.toPascalCase()}PDAs"
        val packageName = getInstructionPackage(context)
        // The PDA class is referenced as nested inside the instruction class, whose simple name is
        // passed as the enclosing name.
        return DSL.ClassReference(
            packageName,
            className,
            listOf(getInstructionClassReference(context, instruction).name)
        )
    }

    private fun getInstructionMethodID(instruction: Instruction): String {
        // The method ID is the canonical name in upper case, for example "initialize" gives
        // "INITIALIZE", so two instructions whose names differ only by case would share an ID.
        return instruction.name.canonical.uppercase()
    }

    private fun getEventClassReference(context: CodegenContext, event: Event): DSL.ClassReference {
        val className = "${event.name.canonical.toPascalCase()}Event"
        val packageName = getEventPackage(context)
        return DSL.ClassReference(packageName, className)
    }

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

    private fun createAccountContentType(context: CodegenContext, account: Account): Pair<DSL.ClassReference, PreparedFile> {
        val name = getClassIdentifier(account.name, "Content")
        // The cast has no type check, so an account whose type is not a struct fails here with a
        // ClassCastException rather than the InvalidIDL error used for named types.
        val type = account.type as StructDefType
        val ref = DSL.ClassReference(context.currentPackageName, name.value)
        return ref to createStruct(context, type, name.value)
    }


    companion object {
        const val DEFAULT_INDENT = 4

        const val STRUCT_FIELDS_CACHE_KEY = "structFields"
    }

}
