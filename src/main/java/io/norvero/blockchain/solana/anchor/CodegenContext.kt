/*
 * Carries code-generation settings for one Anchor program and the sub-package that output
 * currently targets. Contexts derived through withSubPackages share the same knownTypeSizes map
 * and cache, so anything recorded through one copy is seen by all.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition

class CodegenContext private constructor(
    val basePackage: String,
    val program: ProgramDefinition,
    val indent: Int,
    val knownTypeSizes: MutableMap<Identifier, TypeSize> = mutableMapOf(),
    val currentSubPackage: List<String> = listOf(),
    // This needs to be shared across context copies.
    private val cache: HashMap<Pair<String, String>, Any> = HashMap(),
) {
    /**
     * Each context built here starts with a fresh empty cache, which only withSubPackages then
     * passes on to the copies it makes.
     */
    constructor(
        basePackage: String,
        program: ProgramDefinition,
        indent: Int,
        knownTypeSizes: MutableMap<Identifier, TypeSize> = mutableMapOf(),
        currentSubPackage: List<String> = listOf(),
    ) : this(basePackage, program, indent, knownTypeSizes, currentSubPackage, HashMap())

    val currentPackageName: String
        get() {
            val subPackage = currentSubPackage.joinToString(".")
            // With no sub-packages this is the base package alone.
            return if (subPackage.isEmpty()) basePackage else "$basePackage.$subPackage"
        }

    fun getFilePath(fileName: String): String {
        // For sub-packages ["types", "defs"] and "Foo.kt" this yields "types/defs/Foo.kt".
        return (currentSubPackage + listOf(fileName)).joinToString("/")
    }

    fun withSubPackages(vararg subPackage: String): CodegenContext {
        return CodegenContext(basePackage, program, indent, knownTypeSizes, currentSubPackage + subPackage.toList(), cache)
    }

    /**
     * Storing again under the same namespace and key replaces the earlier value.
     */
    fun store(namespace: String, key: String, value: Any) {
        val cacheKey = Pair(namespace, key)
        cache[cacheKey] = value
    }
    
    /**
     * Returns null when nothing is stored; the cast is unchecked, so a mismatched T fails only
     * where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(namespace: String, key: String): T? {
        val cacheKey = Pair(namespace, key)
        return cache[cacheKey] as T?
    }
}
