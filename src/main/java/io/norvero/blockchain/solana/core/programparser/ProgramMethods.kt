package io.norvero.blockchain.solana.core.programparser

/**
 * Indicates the methods of a program invoked by an instruction
 *
 * Useful methods can be included straight in the companion object implementation to help use Enums for instruction
 * method identification while also helping beginner with simple accessible compile-time instruction parsing.
 *
 * <code>
 * enum class SplTokenProgramMethods : ProgramMethods<UByte> {
 *
 *     /* ... truncated for clarity ... */
 *
 *     override val id: UByte
 *         get() = methodID
 *
 *     private companion object {
 *         fun fromID(id: UByte): SplTokenProgramMethods {
 *             /* ... truncated for clarity ... */
 *         }
 *     }
 * }
 * </code>
 */
interface ProgramMethods<KEY> {
    /**
     * Must be unique across the enum's constants, since dispatch looks methods up by this value.
     */
    val id: KEY
    /**
     * Receives the reader after the ID bytes have been read.
     */
    val parser: ProgramMethodInvocationParser
}
