package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.eventparser.EventParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.codegen.DSL
import io.norvero.codegen.IndentWriter
import kotlin.jvm.internal.Ref

class AnchorCodeGenerator {
    companion object

    /**
     * Makes one pass over the accounts still waiting and returns how many were added to resolved
     * during that pass. Indices continue from lastResolved + 1, so repeated passes give each
     * account a unique, increasing order number.
     */
    private fun resolveDeps(remaining: Map<List<String>, List<List<String>>?>, resolved: HashMap<List<String>, Pair<Int, Boolean>>, lastResolved: Int): Int {
        val idx = Ref.IntRef().apply { element = lastResolved + 1 }
        val found = Ref.IntRef()
        // Iterates over a snapshot taken with toList(), because addResolved receives the same
        // remaining map; entries can then change during the pass without breaking the iteration.
        remaining.toList().forEach { (account, deps) ->
            if (deps == null) { //null deps are always added, marked as not resolved
                addResolved(resolved, idx, found, remaining, account, false)
                return@forEach
            }
            
            if (deps.isEmpty()){ //deps of size 0 can be immediately resolved.
                addResolved(resolved, idx, found, remaining, account, true)
                return@forEach
            }
            // An account is resolved only once every dependency already appears in resolved. An
            // account added earlier in this same pass counts, so the outcome depends on the order
            // of entries in remaining.
            if (deps.all { it in resolved }){
                addResolved(resolved, idx, found, remaining, account, true)
            }
        }
        
        // A return of zero means this pass made no progress, so every account still left has
        // dependencies that never resolve.
        return found.element
    }

    /**
     * Looks up a field along a dotted path inside the account's generated "<name>Content" struct
     * and returns it with an absolute offset into the raw account data.
     */
    private fun findFieldForPDA(context: CodegenContext, accountRefName: String, path: List<String>): FieldConfig {
        val accountContentName = "${accountRefName}Content"
        val accountFields = context.get<List<FieldConfig>>("structFields", accountContentName)
            ?: throw Exception("Struct for account $accountRefName not found")
        val config = traverseStructFields(context, path, accountFields)
        // Account data starts with an 8-byte Anchor discriminator. For example, a field at struct
        // offset 32 sits at byte 40 of the account.
        return config.copy(offset = config.offset + TypeSize.Fixed(8)) // add 8 for anchor discriminator
    }

    /**
     * Descends one path segment per call. The first segment must name a field in fields, and each
     * segment except the last must be a struct with registered structFields. Both an unknown name
     * and a missing inner struct throw.
     */
    private fun traverseStructFields(context: CodegenContext, path: List<String>, fields: List<FieldConfig>): FieldConfig {
        val pathDecon = path.first() to path.drop(1)
        val field = fields.find { pathDecon.first == it.name.source }
            ?: throw Exception("Could not find field for subpath ${path.joinToString(".")}")
        if (pathDecon.second.isEmpty()) return field
        //its gotta be another struct
        val innerFields: List<FieldConfig> = context.get<List<FieldConfig>>("structFields", field.property.type.classReference.name)
            ?: throw Exception("Could not find inner struct for path ${path.joinToString(".")}")

        // The nested lookup returns an offset relative to the inner struct, so the parent field's
        // offset is added here. Nested paths therefore sum the offsets of every enclosing field.
        val inner = traverseStructFields(context, pathDecon.second, innerFields)
        //add the field offset
        return inner.copy(offset = inner.offset + field.offset)
    }

    private fun createProgramFileLambda21(
        instructionDescriptors: List<InstructionDescriptor>,
        context: CodegenContext,
        sourceFile: DSL.SourceFile,
        addClass: DSL.Class
    ): Unit = with(addClass) {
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
                // Every program instruction becomes an enum entry whose values are (discriminator,
                // parser). This matches the primary constructor order of id, then parser.
                val instructionMethodID = getInstructionMethodID(instruction)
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
            addMethod(
                methodName.value, *(if (instruction.requiresFetcher) arrayOf(DSL.Modifier.SUSPEND) else arrayOf())
            )  {
                if (instruction.requiresFetcher) {
                    addParameter("rpc", RPC::class)
                }
                if (instruction.requiresPDAConstructor) {
                    // A method that builds PDAs returns the PDA bundle. All other methods return
                    // Unit after adding the instruction.
                    returns(instruction.pdaAccountRef!!)
                    sourceFile.addImport(instruction.pdaAccountRef!!)
                }

                instruction.explicitAccounts.forEach {
                    addParameter(name=it.name, ty=Address::class)
                }
                instruction.arguments.forEach {
                    addParameter(name=it.property.name, ty=it.property.type)
                }

                code {
                    if (instruction.requiresPDAConstructor){
                        line("val result = ${instruction.classRef.name}.createResolvingPDAsAndRelations(")
                    } else{
                        line("val result = ${instruction.classRef.name}(")
                    }

                    // The emitted argument order is rpc, then wrapped accounts, then instruction
                    // arguments. It must match the generated instruction constructor or the
                    // factory's parameter order.
                    withIndent(2) {
                        if (instruction.requiresFetcher) {
                            line("rpc,")
                        }

                        instruction.explicitAccounts.forEach {
                            sourceFile.addImport(it.type)
                            // Each raw Address parameter is wrapped in its account-specific type
                            // before it is passed on.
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
                    if (instruction.requiresPDAConstructor) {
                        line("return result.getPDAs()")
                    }
                }
            }
        }

        // The companion itself acts as the ProgramID, the invocation parser and the event parser,
        // so callers can use the generated class name directly.
        companion addAlways@{
            implements(ProgramID::class)
            sourceFile.addImport("io.norvero.blockchain.solana.core.programparser.createParser")
            implements(
                ProgramInvocationParser::class, "createParser<Discriminator, Methods>(Discriminator)",
            )
            implements(EventParser::class)

            addProperty(
                "programID", Address::class, DSL.Modifier.OVERRIDE,
                initializer = "Address(\"${context.program.address.toBase58()}\")"
            )
            val events = context.program.events.map { getEventClassReference(context, it) }
            addProperty("eventParser", AnchorEventParser::class, DSL.Modifier.PRIVATE) {
                // Events are keyed by their discriminator. Two events with the same discriminator
                // would leave only the last one in the map.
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

    private fun createStructLambda34(
        fieldConfigs: List<FieldConfig>,
        className: String,
        sourceFile: DSL.SourceFile,
        code: IndentWriter.Writer
    ) {
        fieldConfigs.forEach{
            // Fields are read in declaration order, because the Borsh layout is sequential with no
            // field tags.
            code.line("val ${it.property.name} = reader.readValue(${it.codec.id})")
            sourceFile.addAllImports(it.codec.classRefs)
        }

        code.line("")
        code.line("return $className(")
        code.withIndent(1) {
            fieldConfigs.forEach {
                val rv = it.property
                line("${rv.name} = ${rv.name},")
            }
        }
        code.line(")")
    }

    private fun createSealedClassEnumLambda65(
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
}
