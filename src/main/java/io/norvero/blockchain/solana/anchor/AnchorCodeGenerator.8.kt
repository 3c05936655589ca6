package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.AccountReference
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.codegen.DSL
import io.norvero.codegen.IndentWriter

class AnchorCodeGenerator {
    /**
     * Writes one Kotlin expression per seed, each ending in a comma, inside the listOf( block
     * opened by the caller. A missing account or argument throws at generation time.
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
                    // Only top-level instruction arguments can be seeds. A dotted path such as
                    // "a.b" is rejected.
                    if (seed.path.contains(".")) {
                        throw IllegalArgumentException("Argument namespaces are not supported")
                    }

                    val arg = instruction.arguments
                        .find { it.name.source == seed.path }
                        ?: throw Exception("Argument seed named ${seed.path} not found in instruction")
                    // The seed is matched to its generated property through the same "Field"
                    // suffix naming that produced preparedFields.
                    val argFieldName = getPropertyIdentifier(arg.name, "Field")
                    val prepArg = preparedFields.find { field ->
                        field.property.name == argFieldName.value
                    } ?: throw Exception("Argument seed named ${seed.path} not found in prepared fields")

                    // The argument is serialized with its own codec, so the seed bytes match the
                    // argument's binary encoding.
                    sourceFile.addImport("io.norvero.blockchain.solana.bincodec.BinaryWriter.Companion.buildData")
                    "buildData { writeValue(${prepArg.property.name}, ${prepArg.codec.id}) },"
                }
                is PDAConfig.SeedAccount -> {
                    // Fetches value of account field used as a seed.
                    // We're assuming that namespace means another account provided
                    // by user, not some info in IDL

                    // Prepare seed data
                    val accountNamespace = seed.path.split(".").slice(0..0)
                    // For "pool.authority", the namespace is ["pool"] and fieldPath is
                    // ["authority"]. A path with no dot yields an empty fieldPath, which means the
                    // account's address itself is used.
                    val fieldPath = seed.path.split(".").drop(1)
                    // The seed's account is looked up at the same nesting level as the PDA
                    // account. The map lookup throws if no prepared account has that path.
                    val accountPath = account.path.map { it.source } + accountNamespace
                    val preparedAccount = preparedAccounts[accountPath]!!

                    if (fieldPath.isEmpty()) {
                        "${preparedAccount.name}.address.toByteArray(),"
                    } else {
                        val accountTypeName = seed.account
                            ?: throw IllegalArgumentException("Missing account name for pda ${pdaAccountName}")
                        // Field reads are resolved only against this program's account types, so a
                        // PDA with a custom program is rejected here.
                        if (account.pda.program != null) {
                            TODO("using other program's accounts in SeedAccount is not supported yet")
                        }
                        val fieldConfig = findFieldForPDA(context, accountTypeName, fieldPath)

                        // Fetch account data and extract the correct value
                        sourceFile.addImport("io.norvero.blockchain.solana.anchor.fetchAccountSlice")
                        // The generated code reads a byte slice at a fixed offset and length from
                        // fetched account data. This requires both to be known at generation time.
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
     * Emits the body of a generated instruction builder. Fixed-address PDAs are declared first,
     * then each derived PDA in orderedPDAs order, then the result constructor. A seed may name a
     * PDA's own property, so orderedPDAs must list every PDA after the accounts its seeds read.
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
            // Accounts with a known address are emitted as constants before any PDA is derived, so
            // seeds can reference them.
            if (it.address != null) {
                sourceFile.addImport(Address::class)
                line("val ${it.name} = ${it.type.name}(Address(\"${it.address}\"))")
            }
        }
        // Generate PDAs and pass them to the instruction
        orderedPDAs.forEach { pdaAccountName ->
            val preparedPDA = preparedAccounts[pdaAccountName]!!

            // An account is matched by its namespace path plus its own name. preparedPDA.fullPath
            // is that path with the name appended, for example ["pool", "vault"] matches path
            // ["pool"] and name "vault".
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
                // Seed order is kept exactly as listed in the IDL, because the derived address
                // depends on seed order.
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
            val pdaProgramIsCustom = pdaAccount.pda!!.program != null
            if (pdaProgramIsCustom) {
                // The program ID of a PDA reuses the seed kinds. A constant gives raw address
                // bytes, an argument gives its encoded bytes, and an account gives that account's
                // address.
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
                        "Address(buildData { writeValue(${prepArg.property.name}, ${prepArg.codec.id}) })"
                    }
                    is PDAConfig.SeedAccount -> {
                        // Unlike seed accounts, the path here is taken as an absolute key into
                        // preparedAccounts, not relative to the PDA's namespace.
                        val accountNamespace = seed.path.split(".")
                        val preparedAccount = preparedAccounts[accountNamespace]!!
                        "${preparedAccount.name}.address"
                    }
                }
                line("val $pdaProgramIdName = $creator")
            } else {
                // Without a custom program, the PDA is derived under the generated program's own
                // programID.
                val programClass = getProgramClassReference(context)
                sourceFile.addImport(programClass)
                line("val $pdaProgramIdName = ${programClass.name}.programID")
            }

            // Generate the PDA
            sourceFile.addImport(ProgramDerivedAddress::class)
            // The generated line refers to $fullSeedsName and $pdaProgramIdName, so both must be
            // declared above it for every PDA, including an empty seed list.
            line("val ${preparedPDA.name} = ${preparedPDA.type.name}(ProgramDerivedAddress.findProgramAddress($fullSeedsName, $pdaProgramIdName).address)")
            line()
        }

        line("val result = $className(")
        // PDAs with a fixed address are skipped as constructor arguments. Only derived PDAs and
        // prepared fields are passed by name.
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
}
