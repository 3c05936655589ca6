package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.Instruction
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.codegen.DSL

class AnchorCodeGenerator {

    companion object

    private fun createInstruction(
        context: CodegenContext,
        instruction: Instruction
    ) {
        // With an instruction named "initialize", this gives a method id "InstructionInitialize"
        // and a class "InitializeInstruction", assuming `asUpperCamelCase` capitalizes the first
        // letter.
        val instructionMethodId = "Instruction" + instruction.name.asUpperCamelCase()
        val className = instruction.name.asUpperCamelCase() + "Instruction"
        val classRef = context.getProgramClassReference(Paths.ProgramAPI.Instructions.ROOT, className)

        // A fetch through RPC is needed when some account has no fixed address or some argument is
        // not a primitive. This flag makes `createResolvingPDAsAndRelations` `suspend` and gives
        // it an `rpc` parameter.
        val requiresFetcher = accountConfigs.any { it.address == null } || fields.any { !it.destinationType.isPrimitive }

        // PDA holder class, replaced when the instruction has PDA accounts
        var pdaHolderClass: DSL.ClassReference = classRef

        val sourceFile = DSL.kotlin {
            addClass(className) {
                this@kotlin.setPackageName(context.currentPackageName)

                // Extend base Instruction
                extends(getBaseInstructionReference(context))

                // Add primary constructor
                primary {
                    // Non-PDA accounts as properties
                    accountConfigs.forEach { account ->
                        if (account.address == null) {
                            // Only accounts without a fixed address become constructor properties.
                            // `parse` and the resolver pass exactly these by name.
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
                    initializer = "Methods.$instructionMethodId"
                )

                // Override accounts property
                addProperty(
                    name = "accounts",
                    type = List::class,
                    modifiers = *arrayOf(DSL.Modifier.OVERRIDE),
                    generics = listOf(InstructionAccountReference::class)
                ) {
                    line("listOf(")
                    withIndent(2) {
                        accountConfigs.forEach { account ->
                            if (account.address != null) {
                                this@kotlin.addImport(Address::class)
                                this@kotlin.addImport(account.type)
                                // Fixed-address accounts are built inline from the literal address
                                // and are never constructor properties. Their imports are added
                                // here because they appear only in this generated expression.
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
                    line("buildMethod {")
                    withIndent(2) {
                        fieldConfigs.forEach { arg ->
                            line("writeValue(${arg.property.name}, ${arg.codec.id})")
                            this@kotlin.addAllImports(arg.codec.classRefs)
                        }
                    }
                    line("}")
                }

                // Generate PDA helper methods only if there are PDA accounts
                if (needsPdaConstructor) {
                    // Create PDA holder class with constructor parameters
                    pdaHolderClass = getInstructionPDAClassReference(context, instruction)
                    // Create a map for quick lookup by fullPath
                    val accountsByName = accountConfigs.associateBy { it.fullPath.map { id -> id.source } }

                    // Holder properties follow `orderedPdaAccounts`. `getPDAs` passes its
                    // arguments positionally in the same order, so the two loops must match.
                    addDataClass(pdaHolderClass.name) {
                        primary {
                            orderedPdaAccounts.forEach { accountName ->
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
                                orderedPdaAccounts.forEach { name ->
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
                    // The discriminator is computed once during generation and emitted as a source
                    // literal, so the generated code never recomputes it.
                    addProperty(
                        name = "discriminator",
                        type = Discriminator::class,
                        initializer = disc.toKotlinSource()
                    )

                    // Add createResolvingPDAsAndRelations method if needed
                    if (needsPdaConstructor) {
                        // Set used for membership checks against account paths.
                        val pdaAccountSet = orderedPdaAccounts.toSet()
                        val accountsByFullName = accountConfigs.associateBy { it.fullPath.map { id -> id.source } }
                        val accountNameMap = accountConfigs.associateWith { it.fullPath.map { id -> id.source } }

                        // The spread passes either `SUSPEND` or no modifiers at all.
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
                                // Callers supply only accounts that are neither derived PDAs nor
                                // fixed addresses. The rest are computed or built inline.
                                if (accountName !in pdaAccountSet && account.address == null) {
                                    // Add as parameter
                                    addParameter(account.name, account.type)
                                }
                            }

                            // All arguments are parameters because the generated class needs every
                            // one of them as a property.
                            fieldConfigs.forEach { arg ->
                                addParameter(arg.property.name, arg.property.type)
                            }

                            returns(classRef)
                            code {
                                line("val resolvedPdas: MutableMap<List<String>, PDAResult?> = mutableMapOf()")
                                line("")
                                line("// Create a map of accounts for quick lookup")
                                line("val accountsByName: MutableMap<List<String>, InstructionAccountReference> = mutableMapOf<List<String>, InstructionAccountReference>().apply {")
                                withIndent {
                                    instructionAccounts.forEach {
                                        line("put(listOf(\"${it.fullPath.joinToString("\", \"")}\"), ${escapeIdentifier(it.value)})")
                                    }
                                }
                                line("}")
                                line("")
                                line("// First pass: resolve independent PDAs")
                                // The generated loop starts from `orderedPdaAccounts` and repeats
                                // passes, removing each PDA once it is calculated.
                                line("var remainingPdas = listOf<List<String>>(${orderedPdaAccounts.joinToString(", ") { v -> "listOf(\"${v.joinToString("\", \"")}\")" }})")
                                line("while (remainingPdas.isNotEmpty()) {")
                                withIndent {
                                    line("var foundNew = false")
                                    line("val iterator = remainingPdas.iterator()")
                                    line("while (iterator.hasNext()) {")
                                    withIndent {
                                        line("val pdaAccountKey = iterator.next()")
                                        // Every key in `remainingPdas` comes from
                                        // `orderedPdaAccounts`, so the generated code casts these
                                        // entries to `PDAAccount`.
                                        line("val pdaAccount = accountsByName[pdaAccountKey] as PDAAccount")
                                        line("val dependencies = pdaAccount.usedNonPDARelations")
                                        line("val hasDependencies = dependencies.isEmpty() || dependencies.all { it in resolvedPdas || it !in resolvedPdas.keys }")
                                        line("")
                                        line("if (hasDependencies) {")
                                        withIndent {
                                            line("// Resolve this PDA - map local names to instruction names")
                                            line("val dependencyAccounts = mapOf(")
                                            withIndent {
                                                accountConfigs.forEach { depAccount ->
                                                    val depAccountName = depAccount.fullPath.map { id -> id.source }
                                                    // PDAs are left out here, so a PDA's dependency map
                                                    // offers only the non-PDA accounts and instruction
                                                    // accounts with no config entry.
                                                    if (depAccountName !in orderedPdaAccounts) {
                                                        line("\"${depAccountName.joinToString(", ")}\" to ${depAccount.name},")
                                                    }
                                                }
                                                instructionAccounts.filter { it.fullPath !in accountsByFullName }.forEach {
                                                    line("\"${it.fullPath.joinToString(", ")}\" to ${escapeIdentifier(it.value)},")
                                                }
                                            }
                                            line(")")
                                            line("val resolvedDependencies = dependencies.mapNotNull { key ->")
                                            withIndent {
                                                // Dependencies with no entry in `dependencyAccounts`
                                                // are dropped by `mapNotNull` rather than failing.
                                                line("dependencyAccounts[key]?.let { key to it }")
                                            }
                                            line("}.toMap()")
                                            line("")
                                            line("val pdaResult: PDAResult? = pdaAccount.calculatePDAAccount(")
                                            withIndent {
                                                line("dependencies = resolvedDependencies,")
                                                line("args = arguments,")
                                                line("programId = Methods.program")
                                            }
                                            line(")")
                                            line("resolvedPdas[pdaAccountKey] = pdaResult")
                                            line("iterator.remove()")
                                            line("foundNew = true")
                                        }
                                        line("} else {")
                                        withIndent {
                                            line("resolvedPdas[pdaAccountKey] = null")
                                        }
                                        line("}")
                                    }
                                    line("}")
                                    // The generated code stops with an error when a pass
                                    // calculates nothing, mirroring the check in `resolveDeps`.
                                    line("if (!foundNew) {")
                                    withIndent {
                                        line("error(\"Unable to resolve the following PDA dependency chain: \$remainingPdas\")")
                                    }
                                    line("}")
                                }
                                line("}")
                                line("")
                                line("// Resolve all accounts")
                                // This is reached only after `remainingPdas` is empty, which
                                // happens once every PDA key has gone through the resolving
                                // branch.
                                line("return $className(")
                                withIndent {
                                    accountConfigs.forEach { account ->
                                        val accountName = account.fullPath.map { id -> id.source }
                                        if (accountName in orderedPdaAccounts) {
                                            // PDA properties take the address of their calculated
                                            // result. Other caller-supplied accounts pass straight
                                            // through, and fixed-address accounts are skipped.
                                            line("${account.name} = resolvedPdas[listOf(\"${accountName.joinToString("\", \"")}\")]!!.address,")
                                        } else if (account.address == null) {
                                            line("${account.name} = ${account.name},")
                                        }
                                    }
                                    line("")
                                    fieldConfigs.forEach { arg ->
                                        line("${arg.property.name} = ${arg.property.name},")
                                    }
                                }
                                line(")")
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
                        returns(classRef)

                        code {
                            // Parse accounts
                            accountConfigs.forEachIndexed { idx, acc ->
                                if (acc.address != null) {
                                    line("val ${acc.name} = ${acc.type.name}(Address(\"${acc.address}\"))")
                                } else {
                                    // `idx` counts every configured account, including
                                    // fixed-address ones. The position in `instruction.accounts`
                                    // therefore follows the full config order, not just the
                                    // accounts that become properties.
                                    line("val ${acc.name} = ${acc.type.name}(instruction.accounts[$idx])")
                                }
                            }
                            line()

                            // Arguments are read in `fieldConfigs` order with the same codecs
                            // `data` writes with. Reordering either side would misread every value
                            // after the change.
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
        }

        // The file is written only after the whole class, including its companion, has been built.
        generateFile(context.outputDirectory, classRef, sourceFile)
    }

    /**
     * Orders accounts so each comes after the listed accounts it depends on. The result maps each
     * account to its position and to whether it had any dependencies. An empty input returns an
     * empty map.
     */
    private fun resolveDeps(
        dependencies: Map<List<String>, List<List<String>>>
    ): Map<List<String>, Pair<Int, Boolean>> {
        val resolved = HashMap<List<String>, Pair<Int, Boolean>>()
        val remaining = dependencies.toMutableMap()
        var idx = 0
        var found = 0

        // Gives the account the next position and drops it from the pending accounts
        fun addResolved(account: List<String>, hasDeps: Boolean) {
            // Positions are handed out in resolution order, starting at 0 and rising by one per
            // account, so they are unique and dense.
            resolved[account] = idx to hasDeps
            idx++
            found++
            remaining.remove(account)
        }

        while (remaining.isNotEmpty()) {
            found = 0
            // Iterating a snapshot lets `addResolved` remove entries from `remaining` during the
            // loop. An account resolved earlier in the same pass already counts as resolved for
            // the accounts after it, so a whole chain can finish in one pass if the map order
            // allows it.
            for ((account, deps) in remaining.toList()) {
                // A dependency that is not itself a key in `dependencies` counts as satisfied.
                // Only edges between accounts listed in the map can hold an account back. Example:
                // {A: [B], B: [], C: [X]} with X unlisted gives B and C ready in the first pass,
                // and A once B is in `resolved`.
                if (deps.all { it in resolved || it !in dependencies }) {
                    addResolved(account, deps.isNotEmpty())
                }
            }
            // A full pass with no progress means the remaining accounts wait on each other,
            // directly or through a cycle. Without this check the `while` would never end.
            if (found == 0) {
                error("Unable to resolve dependencies: ${remaining.keys}")
            }
        }
        return resolved
    }
}
