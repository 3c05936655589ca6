package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.Docs
import io.norvero.blockchain.solana.anchor.model.Event
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.anchor.model.Primitives
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
import io.norvero.blockchain.solana.anchor.model.type.Field
import io.norvero.blockchain.solana.anchor.model.type.ListType
import io.norvero.blockchain.solana.anchor.model.type.OptionType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.ReferencedType
import io.norvero.blockchain.solana.anchor.model.type.Type
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.codegen.DSL.ClassReference
import io.norvero.codegen.DSL.Companion.kotlin
import io.norvero.codegen.DSL.Modifier
import io.norvero.codegen.PreparedFile

class AnchorCodeGenerator(
) {
    private fun createInstruction(context: CodegenContext, instruction: Instruction): InstructionDescriptor {
        val classReference = getInstructionClassReference(context, instruction)
        val className = classReference.name
        val instructionMethodID = getInstructionMethodID(instruction)

        val fieldConfigs = prepareFieldConfigs(context, instruction.arguments, "Field")

        val accountConfigs = prepareAccountConfigs(instruction.accounts, "Account")

        // Account groups are flattened so the PDA and relation checks below also look at nested
        // accounts.
        val instructionAccounts = instruction.accounts.flatMap { it.flatten() }
        // A PDA constructor is generated when any account, nested ones included, has a PDA config
        // or relations.
        val needsPDAConstructor = instructionAccounts.any { it.pda != null || it.relations.isNotEmpty() }
        // A fetcher is needed when a seed or the program refers to another account, or the account has relations
        val requiresFetcher = instructionAccounts.any {
            (it.pda?.seeds?.any { seed -> seed is PDAConfig.SeedAccount && seed.account != null } == true) ||
                    ((it.pda?.program as? PDAConfig.SeedAccount)?.account != null) ||
                    it.relations.isNotEmpty()
        }
        // The ordered PDA account list is built only when a PDA constructor will be generated;
        // otherwise it is left empty.
        val orderedPDAAccounts = if (needsPDAConstructor) preparePDAAccounts(instruction.accounts) else emptyList()
        // Assigned through the callback passed to buildInstructionClass, so it stays null unless
        // that builder creates a holder class.
        var pdaHolderClass: ClassReference? = null

        // Accounts built inside the generated class are left out of the descriptor's account list,
        // so callers pass only the explicit ones.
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

    private fun createEvent(context: CodegenContext, event: Event): PreparedFile {
        val classReference = getEventClassReference(context, event)
        // Event fields carry no docs, so each one is wrapped as a Field with an empty Docs before
        // its config is prepared.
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
                // The instance implements AnchorEventDecoder by delegating to "this"; inside the
                // class body that resolves to the companion object, which also implements it
                // below.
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
                        initializer = discriminator.toKotlinSource(),
                    )
                    addMethod(
                        name = "decodeEvent",
                        modifiers = arrayOf(Modifier.OVERRIDE),
                    ) {
                        addParameter<ByteArray>("raw")
                        returns<io.norvero.blockchain.solana.core.Event>()
                        code {
                            this@kotlin.addImport<BinaryReader>()
                            line("val reader = BinaryReader(raw)")
                            // The discriminator is read first to step the reader past it;
                            // decodeEvent does not compare it with the companion's value, and
                            // fields are read after it.
                            line("reader.readValue(Discriminator)")
                            line()
                            // Fields must be read in declaration order, because the binary layout
                            // has no field names or offsets.
                            for (fieldConfig in fieldConfigs) {
                                line("val ${fieldConfig.property.name} = reader.readValue(${fieldConfig.codec.id})")
                                // The imports each codec needs are added to the file as its read
                                // line is written.
                                this@kotlin.addAllImports(fieldConfig.codec.classRefs)
                            }
                            line()
                            // Named arguments make the constructor call independent of parameter
                            // order, though the reads above still follow declaration order.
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
                // A fixed-size array of u8 maps to the same bytes type as a list of u8, so the
                // length is not carried in the Kotlin type.
                if (type.element == PrimitiveType.U8) Primitives.BYTES
                else ClassReference("kotlin.collections", "List", getTypeReference(context, type.element))
            }

            is ListType -> {
                // A vector of u8 becomes bytes rather than a list of single-byte values; any other
                // element type becomes a List of its own mapped reference.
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
                // Referenced types are looked up in the model package under the identifier derived
                // from the IDL name.
                ClassReference(getModelPackage(context), name.value)
            }
        }
}
