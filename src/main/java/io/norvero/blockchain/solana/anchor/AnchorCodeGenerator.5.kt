package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.binarycodec.ArrayCodec
import io.norvero.blockchain.solana.anchor.binarycodec.BigIntegerCodecs
import io.norvero.blockchain.solana.anchor.binarycodec.BooleanCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ByteArrayFixedSizeCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ByteArrayVariableSizeCodec
import io.norvero.blockchain.solana.anchor.binarycodec.COptionCodec
import io.norvero.blockchain.solana.anchor.binarycodec.ListCodec
import io.norvero.blockchain.solana.anchor.binarycodec.OptionCodec
import io.norvero.blockchain.solana.anchor.binarycodec.StringCodec
import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.AccountReferenceItem
import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.Identifier.IdentifierType
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
import io.norvero.blockchain.solana.anchor.model.type.Field
import io.norvero.blockchain.solana.anchor.model.type.ListType
import io.norvero.blockchain.solana.anchor.model.type.OptionType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.ReferencedType
import io.norvero.blockchain.solana.anchor.model.type.Type
import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.codegen.CodeRenderer
import io.norvero.codegen.DSL
import io.norvero.codegen.PreparedFile

class AnchorCodeGenerator {
    /**
     * Maps an IDL type to the codec expression used in generated code and the class to import for
     * it. Recursive for wrapper, list and array types.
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

            // The public key type uses Address itself as the codec expression, not a separate
            // codec class.
            PrimitiveType.PUBLIC_KEY ->
                ValueCodecInfo(
                    "Address",
                    Address::class,
                )

            is OptionType -> {
                // Option and COption recurse on the inner type, so nesting works to any depth,
                // e.g. an Option of a list of u16 renders as OptionCodec(ListCodec(UInt16Codec)).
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
                // A list of u8 maps to the variable-size byte array codec instead of ListCodec
                // wrapping UByteCodec, so the generated property is a byte array.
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
                // A u8 array maps to the fixed-size byte array codec with the array length baked
                // into the expression, e.g. ByteArrayFixedSizeCodec(32).
                if (type.element == PrimitiveType.U8) {
                    // special case array of bytes -> byte array
                    ValueCodecInfo(
                        "ByteArrayFixedSizeCodec(${type.size})",
                        ByteArrayFixedSizeCodec::class,
                    )
                } else {
                    val vtype = getValueCodec(context, type.element)
                    // The "%s" placeholder takes the inner element codec expression, and the array
                    // size is appended after it, e.g. "ArrayCodec(%s, 4)".
                    vtype.wrap(
                        "ArrayCodec(%s, ${type.size})",
                        DSL.ClassReference.from(ArrayCodec::class),
                    )
                }
            }

            is ReferencedType -> {
                // A referenced type uses its generated class in the model package as its own
                // codec, so that class name must match what the model files generate.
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
     * Fails with UnexpectedIdentifierTypeException when the identifier kind does not match, so a
     * name is never formatted for the wrong role.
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

    private fun getProgramIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("program", IdentifierType.PROGRAM_NAME, src)
        // Program names are rendered in Pascal case and then suffixed.
        val value = src.canonical.toPascalCase() + suffix
        return CodeIdentifier(src, value)
    }

    private fun getClassIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("class", IdentifierType.CLASS_NAME, src)
        // Class names keep their canonical form unchanged, so the canonical value must already be
        // a valid class name.
        val value = src.canonical + suffix
        return CodeIdentifier(src, value)
    }

    private fun getPropertyIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        requireIdentifierType("property", IdentifierType.FIELD_NAME, src)
        // Property names are camel case, with the suffix appended after the case conversion so
        // that it stays verbatim.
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

    private fun getEnumElementIdentifier(
        src: Identifier,
        suffix: String = "",
    ): CodeIdentifier {
        // Enum elements are checked against CLASS_NAME, and their names are rendered as upper
        // snake case, e.g. "MyVariant" becomes "MY_VARIANT".
        requireIdentifierType("enum element", IdentifierType.CLASS_NAME, src)
        val value = src.canonical.toSnakeCase().uppercase() + suffix
        return CodeIdentifier(src, value)
    }

    /**
     * The generated packages are subpackages of the context base package.
     */
    private fun getModelPackage(context: CodegenContext): String = context.basePackage + ".model"

    private fun getInstructionPackage(context: CodegenContext): String = context.basePackage + ".instruction"

    private fun getEventPackage(context: CodegenContext): String = context.basePackage + ".event"

    private fun renderFile(
        context: CodegenContext,
        file: DSL.SourceFile,
        fileName: String,
    ): PreparedFile {
        // Each file is rendered with a new renderer that uses the context indent.
        val content = CodeRenderer(indent = context.indent).renderFile(file)
        return PreparedFile(context.getFilePath(fileName), content)
    }

    /**
     * Builds the property, codec, offset and size for each field. The same name suffix is applied
     * to every property name.
     */
    private fun prepareFieldConfigs(
        context: CodegenContext,
        fields: List<Field>,
        nameSuffix: String = "",
    ): List<FieldConfig> {
        // Offsets accumulate in declaration order, so each field's offset is the sum of the sizes
        // before it; with sizes 8, 32 and 1 the offsets are 0, 8 and 40. Reordering the fields
        // shifts every later offset.
        var nextOffset: TypeSize = TypeSize.Fixed(0)

        return fields.map { field ->
            val name = getPropertyIdentifier(field.name, nameSuffix)
            val classRef = getTypeReference(context, field.value)
            val propertyDef = DSL.Property(name.value, classRef)
            val codec = getValueCodec(context, field.value)
            val size = calculateTypeSize(context, field.value)

            // Capture the offset before adding this field's size, so the first field always starts
            // at Fixed(0).
            val offset = nextOffset
            // Once a field has a non-fixed size, the running total depends on how TypeSize
            // addition treats it, so the offsets of later fields follow from that.
            nextOffset = nextOffset + size

            FieldConfig(field.name, propertyDef, codec, offset, size)
        }
    }

    /**
     * Flattens nested account groups into a single ordered list before mapping. The result keeps
     * the order that flatten returns.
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
            // The four signer and writable combinations pick the account wrapper class that the
            // generated instruction uses.
            val accountType =
                when {
                    it.signer && it.writable -> DSL.ClassReference.from(SignerWritable::class)
                    it.signer && !it.writable -> DSL.ClassReference.from(SignerReadOnly::class)
                    !it.signer && it.writable -> DSL.ClassReference.from(AccountWritable::class)
                    !it.signer && !it.writable -> DSL.ClassReference.from(AccountReadOnly::class)
                    else -> throw Exception("unreachable")
                }

            // An optional account stops generation with an exception rather than being emitted.
            if (it.optional) {
                throw Exception("optional accounts are not supported")
            }

            // The path to the account includes its own name as the last element.
            val fullAccountPath = it.path + listOf(it.name)
            AccountConfig(name, accountType, it.address, fullAccountPath, it.pda, it.relations)
        }
    }
}
