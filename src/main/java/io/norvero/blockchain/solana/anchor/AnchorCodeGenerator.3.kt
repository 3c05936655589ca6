package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.transaction.MethodWriter
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.codegen.DSL
import io.norvero.codegen.PreparedFile

class AnchorCodeGenerator {

    private fun createSealedClassEnum(
        context: CodegenContext, type: EnumDefType, name: String,
    ): DSL.SourceFile {
        val variants = type.variants
        val variantsConfig = variants.map {
            val variantName = getClassIdentifier(it.name)
            // A variant with no fields becomes an object, one with fields a data class; this flag
            // picks both the class shape and the codec branch.
            val isObject = it.fields.isEmpty()
            variantName to isObject
        }

        return DSL.kotlin {
            this.packageName = context.currentPackageName
            addClass(name, DSL.Modifier.SEALED) {
                // DEF
                val baseRef = DSL.ClassReference(this@kotlin.packageName, name)
                val codecRef = DSL.ClassReference.from<BinaryCodec<*>>().withGeneric(baseRef)
                // The sealed class implements the codec by delegating to its companion, so
                // instances and the companion both encode and decode the whole enum.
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
                            // discriminant included.
                            line("reader.seekRelative(-1)")
                            line("val result = when (id) {")
                            withIndent(1) {
                                // The case value is the variant's position in the definition, so
                                // it must match the index written by writeTo.
                                variantsConfig.forEachIndexed { idx, (variantName, isObject) ->
                                    if (isObject) {
                                        line("$idx -> $variantName")
                                    } else {
                                        line("$idx -> reader.readValue($variantName.Companion)")
                                    }
                                }
                                // Any discriminant past the last variant index fails at read time
                                // rather than producing a value.
                                line("else -> throw Exception(\"Invalid enum '$name' value \$id\")")
                            }
                            line("}")
                            line("")
                            line("return result")
                        }
                    }
                    addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                        addParameter("writer", BinaryWriter::class)
                        addParameter("value", baseRef)
                        code {
                            line("when (value) {")
                            withIndent(1) {
                                variantsConfig.forEachIndexed { idx, (variantName, isObject) ->
                                    if (isObject) {
                                        // Unit variants carry no payload, so the discriminant byte
                                        // is their whole encoding.
                                        line("is $variantName -> writer.writeByte($idx)")
                                    } else {
                                        // Struct variants delegate fully, including the
                                        // discriminant byte, to their own companion codec.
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
                            extends_(baseRef)
                        }
                    } else {
                        addDataClass(variantName.value) {
                            extends_(baseRef)

                            implements<AnchorStructInfo<*>>("this")
                            val fieldConfigs = prepareFieldConfigs(context, variant.fields)

                            // Properties
                            primary {
                                fieldConfigs.forEach {
                                    addProperty(it.property)
                                }
                            }

                            companion {
                                // The variant is nested inside the sealed class, so its reference
                                // is qualified by the outer class name.
                                val variantBaseRef = DSL.ClassReference(this@kotlin.packageName + "." + name, variantName.value)
                                val variantCodecRef = DSL.ClassReference.from<BinaryCodec<*>>().withGeneric(variantBaseRef)

                                implements(variantCodecRef)
                                implements<AnchorStructInfo<*>>()

                                addFieldOffsetsAndSize(fieldConfigs, variantName.value)
                                addMethod("readFrom", DSL.Modifier.OVERRIDE) {
                                    addParameter("reader", BinaryReader::class)
                                    returns(variantBaseRef)
                                    code {
                                        // skip the variant discriminant written by writeTo
                                        line("reader.readByte()")
                                        line("return ${variantName.value}(")
                                        withIndent(1) {
                                            // Fields are read in declaration order, the same order
                                            // writeTo emits them.
                                            fieldConfigs.forEach { (_, fieldProperty, codec) ->
                                                line("${fieldProperty.name} = reader.readValue(${codec.id}),")
                                                // Field codecs may refer to other generated or
                                                // library classes, so their imports are added to the
                                                // file as each field is emitted.
                                                this@kotlin.addAllImports(codec.classRefs)
                                            }
                                        }
                                        line(")")
                                    }
                                }
                                addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                                    addParameter("writer", BinaryWriter::class)
                                    addParameter("value", variantBaseRef)
                                    code {
                                        // Writes the variant's list index as its discriminant,
                                        // matching the index the sealed class's readFrom
                                        // dispatches on; reordering variants changes the wire
                                        // format.
                                        line("writer.writeByte($idx)")
                                        fieldConfigs.forEach { (_, fieldProperty, codec) ->
                                            line("writer.writeValue(value.${fieldProperty.name}, ${codec.id})")
                                            this@kotlin.addAllImports(codec.classRefs)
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
     * Shared by all instruction files so they extend the same generated abstract base.
     */
    private fun getBaseInstructionReference(context: CodegenContext): DSL.ClassReference {
        val className = getProgramIdentifier(context.program.name, "BaseInstruction").value
        val packageName = getInstructionPackage(context)
        return DSL.ClassReference(packageName, className)
    }

    private fun getProgramClassReference(context: CodegenContext): DSL.ClassReference {
        val name = getProgramIdentifier(context.program.name, "Program").value
        // The program class always lives in the program subpackage of the base package.
        val packageName = "${context.basePackage}.program"
        return DSL.ClassReference(packageName, name)
    }

    private fun createBaseInstruction(context: CodegenContext): PreparedFile {
        val className = getBaseInstructionReference(context).name
        val programRef = getProgramClassReference(context)
        val methodsRef = programRef.getInternalClass("Methods")
        val sourceFile = DSL.kotlin {
            addClass(className, DSL.Modifier.ABSTRACT) {
                this@kotlin.packageName = context.currentPackageName
                implements<ProgramInstruction<*>>()
                implements(MethodWriter::class)

                // Every instruction of this program shares the program's address, taken from the
                // generated program class.
                addProperty("programID", Address::class, DSL.Modifier.FINAL, DSL.Modifier.OVERRIDE, initializer = programRef.name + ".programID")
                this@kotlin.addImport(programRef)
                addProperty("method", methodsRef, DSL.Modifier.OVERRIDE, DSL.Modifier.ABSTRACT)
                // Lets subclasses pass a lambda with BinaryWriter as receiver to append their
                // arguments.
                addTypeAlias("BuilderWriter", "BinaryWriter.() -> Unit")
                addImport(BinaryWriter::class)
                addImport("io.norvero.blockchain.solana.bincodec.BinaryWriter.Companion.buildData")
                addMethod("buildMethod", DSL.Modifier.OVERRIDE) {
                    addParameter("builder", DSL.ClassReference(this@kotlin.packageName, "BuilderWriter"))
                    returns(DSL.ClassReference.from<ByteArray>())

                    code {
                        line("val data = buildData {")
                        withIndent(1) {
                            // The method id is written ahead of the builder's data so every
                            // instruction's bytes begin with its method identifier.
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
}
