package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.AccountReferenceItem
import io.norvero.blockchain.solana.anchor.model.AccountReferenceMultiple
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.anchor.model.type.AliasedDefType
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.COptionType
import io.norvero.blockchain.solana.anchor.model.type.DefinedType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.EnumVariantDefType
import io.norvero.blockchain.solana.anchor.model.type.ListType
import io.norvero.blockchain.solana.anchor.model.type.OptionType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.ReferencedType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.anchor.model.type.Type
import io.norvero.codegen.DSL
import kotlin.reflect.KProperty

class AnchorCodeGenerator {

    private fun calculateDefinedTypeSize(context: CodegenContext, type: DefinedType): TypeSize =
        when (type) {
            is StructDefType -> type.fields.map { calculateTypeSize(context, it.value) }
                .fold(TypeSize.Fixed(0) as TypeSize) { acc, next -> acc + next }
            is AliasedDefType ->
                calculateTypeSize(context, type.underlying)
            is EnumDefType -> {
                // An enum has a fixed size only when every variant has the same size. A single
                // distinct size in the set means it is fixed; two or more distinct sizes, or any
                // Variable size, make the whole enum Variable.
                val variantSizes = type.variants
                    .map { calculateDefinedTypeSize(context, it) }
                    .toSet()
                    .let { if (it.size == 1) it.first() else TypeSize.Variable }
                // One leading byte holds the variant tag. For example, variants of 8 and 8 bytes
                // give Fixed(9).
                TypeSize.Fixed(1) + variantSizes
            }
            is EnumVariantDefType -> type.fields.map { calculateTypeSize(context, it.value) }
                .fold(TypeSize.Fixed(0) as TypeSize) { acc, next -> acc + next }
        }

    private fun calculateTypeSize(
        context: CodegenContext,
        type: Type
    ): TypeSize =
        when (type) {
            is ReferencedType ->
                if (!context.knownTypeSizes.containsKey(type.name)) {
                    // This throws if the name is absent from program.definedTypes. There is no
                    // guard against a type that refers to itself, which would recurse without end.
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
            // A public key is stored as 32 raw bytes.
            PrimitiveType.PUBLIC_KEY -> TypeSize.Fixed(32)
        }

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
            init = "makeOffsetsMap()"
        )

        // calculate and add total size property
        val size = fieldConfigs.lastOrNull()
            ?.let { it.offset + it.size }
            ?: TypeSize.Fixed(0)
        val classRef = TypeSize::class
        addProperty(
            "size",
            classRef,
            DSL.Modifier.OVERRIDE,
            init = "TypeSize.$size"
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
            // This throws for any property that was not listed in fieldConfigs.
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

    private fun preparePDAAccounts(accounts: List<AccountReferenceItem>): List<List<String>> {
        // discover PDA deps
        val deps = HashMap<List<String>, List<List<String>>?>()
        accounts.forEach { item -> discoverPDADeps(item, listOf(), deps) }

        // resolve PDA deps until none are left, in at most 16 rounds
        val resolved = HashMap<List<String>, Pair<Int, Boolean>>()
        val unresolved = deps.toMutableMap()
        var lastResolved = 0
        // Dependencies are resolved in rounds, and each round can only settle accounts whose deps
        // were settled in an earlier round. So 16 rounds covers dependency chains up to about 16
        // deep. A cycle or a missing dependency leaves entries in unresolved, and that reaches the
        // throw below.
        for (i in 0 until 16) {
            val found = resolveDeps(unresolved, resolved, lastResolved)
            lastResolved += found
            if (unresolved.isEmpty()) {
                break
            }
        }
        if (unresolved.isNotEmpty()) {
            throw Exception("Failed to resolve all account dependencies")
        }
        // Only accounts marked as having deps are returned. They are ordered by the resolution
        // counter recorded for them, so every account comes after the accounts its PDA is derived
        // from.
        return resolved
            .filterValues { (_, hasDeps) -> hasDeps }
            .toList()
            .sortedBy { it.second.first }
            .map { (account, _) -> account }
    }

    private fun discoverPDADeps(
        item: AccountReferenceItem,
        path: List<String>,
        deps: HashMap<List<String>, List<List<String>>?>
    ) {
        when (item) {
            is AccountReference -> {
                val pda = item.pda
                // The dependency value has three states. Null means no derivation at all. An empty
                // list means a PDA with constant seeds. A non-empty list means the account depends
                // on the listed accounts.
                val value = when {
                    pda == null && item.relations.isEmpty() ->
                        null
                    // Only the first relation is recorded as a dependency.
                    pda == null && item.relations.isNotEmpty() ->
                        listOf(listOf(item.relations.first().source))
                    pda != null && !pda.isDependentOnOtherAccount ->
                        listOf()
                    pda != null && pda.isDependentOnOtherAccount -> {
                        // The PDA's program counts as a possible dependency alongside the seeds.
                        // Only seeds that refer to another account are kept.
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
                val newPath = path + listOf(item.name.source)
                item.references.forEach { reference -> discoverPDADeps(reference, newPath, deps) }
            }
        }
    }
}
