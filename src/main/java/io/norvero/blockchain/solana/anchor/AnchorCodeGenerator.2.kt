package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.binarycodec.AnchorEnum
import io.norvero.blockchain.solana.anchor.binarycodec.AnchorEnumCodec
import io.norvero.blockchain.solana.anchor.model.Account
import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable
import io.norvero.codegen.DSL
import io.norvero.codegen.PreparedFile

class AnchorCodeGenerator {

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
                // The class and its companion both implement AnchorAccount and AccountDecoder, so
                // the decoder and discriminator are reachable from the type itself as well as from
                // an instance.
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

                    // The discriminator comes from the account name unless the account supplies
                    // one, and it feeds both the emitted constant and the size expression, so both
                    // stay consistent.
                    val discriminator = Discriminator.getAccountDiscriminator(account.name, account.discriminator)
                    addProperty<Discriminator>("discriminator", DSL.Modifier.OVERRIDE, initialValue = discriminator.toKotlinSource())
                    addProperty<TypeSize>(
                        "size",
                        DSL.Modifier.OVERRIDE,
                        initialValue = "TypeSize.Fixed(${discriminator.value.size}) + ${contentRef.name}.size",
                    )

                    addMethod("decodeAccount", DSL.Modifier.OVERRIDE) {
                        addParameter<AccountInfo>("account")
                        returns(DSL.ClassReference(packageName, name.value))

                        code {
                            addImport<BinaryReader>()
                            addImport("io.norvero.blockchain.solana.anchor.requireDiscriminatorMatch")
                            // The emitted decoder reads in layout order: discriminator bytes
                            // first, then content, so the generated class only decodes data
                            // written in that same order.
                            line("val reader = BinaryReader(account.data)")
                            line("val readDiscriminator = reader.readValue(Discriminator)")
                            // Decoding fails before the content is read when the stored
                            // discriminator differs, so bytes of another account type are never
                            // parsed as this one.
                            line("requireDiscriminatorMatch(\"${name.value}\", readDiscriminator)")
                            line("val content = reader.readValue(${contentRef.name})")
                            // Constructor arguments are positional and must follow the primary
                            // property order: address, timestamp, content.
                            line("val result = $name(account.address, account.timestamp, content)")
                            line("return result")
                        }
                    }
                }
            }
        }

        return renderFile(context, file, "${name.value}.kt")
    }

    private fun createStruct(
        context: CodegenContext,
        type: StructDefType,
        name: String,
    ): PreparedFile {
        val className = name
        val fieldConfigs = prepareFieldConfigs(context, type.fields)

        // Field configs are stored under the struct name so later steps can look up this struct's
        // fields from the context.
        context.store("structFields", name, fieldConfigs)

        val file = DSL.kotlin(
        ) {
            packageName = context.currentPackageName

            addDataClass(className) {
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

                    // Offsets and size are derived from fieldConfigs in the same order used for
                    // reading and writing.
                    addFieldOffsetsAndSize(this, fieldConfigs, className)

                    addMethod("readFrom", DSL.Modifier.OVERRIDE) {
                        addParameter<BinaryReader>("reader")
                        returns(baseRef)

                        code {
                            // Fields are read in declaration order; writeTo below walks the same
                            // list, so reading and writing share one byte layout and reordering
                            // fields changes the wire format.
                            fieldConfigs.forEach { config ->
                                line("val ${config.property.name} = reader.readValue(${config.codec.id})")
                                addAllImports(config.codec.classRefs)
                            }
                            // The constructor call is positional and relies on the property list
                            // and the read order coming from the same fieldConfigs.
                            line("return $className(${fieldConfigs.joinToString { it.property.name }})")
                        }
                    }

                    addMethod("writeTo", DSL.Modifier.OVERRIDE) {
                        addParameter<BinaryWriter>("writer")
                        addParameter("value", baseRef)

                        code {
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


    private fun createEnum(context: CodegenContext, type: EnumDefType, name: String): PreparedFile {
        val className = name
        // Enums without fields become a plain enum class with byte ids; any variant with fields
        // switches the whole enum to the sealed-class form.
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
            // Generating any aliased type always throws NotImplementedError, so a schema
            // containing one stops generation at this point.
            throw NotImplementedError()
        }

        return renderFile(context, file, "$name.kt")
    }

    // An enum is simple when none of its variants carries fields.
    private fun isSimpleEnum(context: CodegenContext, type: EnumDefType): Boolean {
        return type.variants.all { it.fields.isEmpty() }
    }

    private fun createSimpleEnum(
        context: CodegenContext,
        type: EnumDefType,
        name: String,
    ): DSL.SourceFile {
        val variants = type.variants

        val sourceFile = DSL.kotlin(
        ) {
            packageName = context.currentPackageName

            val baseRef = DSL.ClassReference(packageName, name)
            val codecRef = DSL.ClassReference.from(BinaryCodec::class).withGeneric(baseRef)
            val anchorEnumRef = DSL.ClassReference.from(AnchorEnum::class).withGeneric(baseRef)

            addEnumClass(name) {
                implements(anchorEnumRef)
                implements(codecRef, "this")

                primary {
                    addProperty<Byte>("id", DSL.Modifier.OVERRIDE)
                }

                // Each variant's id is its position in the variant list, so the first variant
                // encodes as 0; inserting or reordering variants changes the encoded ids.
                variants.forEachIndexed { idx, variant ->
                    val variantName = getEnumElementIdentifier(variant.name)
                    // The index is emitted as the id literal for the Byte property, so the list is
                    // expected to hold no more variants than a Byte can hold.
                    addEnumVariantWithValue(variantName.value, idx.toString())
                }

                companion {
                    // The companion delegates encoding to a codec built for this enum type, which
                    // is why AnchorEnumCodec is imported here.
                    implements(codecRef, "AnchorEnumCodec.createCodec<$name>()")
                    addImport(AnchorEnumCodec::class)
                }
            }
        }

        return sourceFile
    }

}
