package io.norvero.blockchain.solana.anchor

import io.norvero.codegen.DSL
import kotlin.reflect.KClass

class AnchorCodeGenerator(
    private val program: AnchorProgram,
    private val forFrontEnd: Boolean,
    private val heapAllocated: Boolean = false
) {

    /**
     * Subtypes pair a generated type reference with a byte size; being sealed, every variant must
     * be declared in this file.
     */
    sealed class EncodableTypeInfo(open val type: DSL.ClassReference, open val size: Int)

    // A codec id together with the class references it needs.
    data class ValueCodecInfo(val id: String, val classRefs: List<DSL.ClassReference> = listOf()) {
        constructor(id: String, vararg classRef: DSL.ClassReference) : this(id, classRef.toList())
        /**
         * Each Kotlin class is converted to a class reference, keeping argument order.
         */
        constructor(id: String, vararg cls: KClass<*>) : this(
            id,
            cls.map { DSL.ClassReference.from(it) }
        )

        /**
         * Converts Kotlin classes to class references and delegates, so both overloads append refs
         * identically.
         */
        fun wrap(outer: String, vararg outerRefs: KClass<*>): ValueCodecInfo =
            wrap(outer, *outerRefs.map { DSL.ClassReference.from(it) }.toTypedArray())

        // outer is a format string that receives the current id.
        fun wrap(outer: String, vararg outerRefs: DSL.ClassReference): ValueCodecInfo =
            ValueCodecInfo(outer.format(id), classRefs + outerRefs.toList())
    }

}
