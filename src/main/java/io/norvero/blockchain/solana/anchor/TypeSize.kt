/*
 * Models an encoded size as either a known byte count or variable, and sums sizes with plus.
 */
package io.norvero.blockchain.solana.anchor

sealed class TypeSize {
    data class Fixed(val size: Int) : TypeSize() {
        override fun toString(): String {
            return "Fixed($size)"
        }
    }

    object Variable : TypeSize() {
        override fun toString(): String {
            return "Variable"
        }
    }

    /**
     * Fixed(4) + Fixed(8) is Fixed(12); any Variable operand makes the sum Variable.
     */
    operator fun plus(other: TypeSize): TypeSize {
        return if (this is Fixed && other is Fixed) {
            Fixed(this.size + other.size)
        } else {
            Variable
        }
    }
}
