package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Identifier
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.core.Address
import io.norvero.codegen.DSL
import io.norvero.codegen.PreparedFile

class AnchorCodeGenerator {

    /**
     * Offset and size are kept beside the codec so generated field access can read each argument
     * at a fixed position.
     */
    private data class FieldConfig(
        val name: Identifier,
        val property: DSL.Property,
        val codec: ValueCodecInfo,
        val offset: TypeSize,
        val size: TypeSize,
    )

    /**
     * requiresPDAConstructor and requiresFetcher choose extra generated members; pdaAccountRef may
     * be null when no PDA account applies.
     */
    private data class InstructionDescriptor(
        val name: Identifier,
        val classRef: DSL.ClassReference,
        val explicitAccounts: List<AccountConfig>,
        val arguments: List<FieldConfig>,
        val requiresPDAConstructor: Boolean,
        val requiresFetcher: Boolean,
        val pdaAccountRef: DSL.ClassReference?,
        val sourceFile: PreparedFile
    )

    data class CodeIdentifier(val src: Identifier, val value: String) {
        /**
         * toString returns only the rendered value, so interpolating a CodeIdentifier into
         * generated source emits that text rather than the data class form that would include src.
         */
        override fun toString(): String = value
    }

    private data class AccountConfig(
        val name: String,
        val type: DSL.ClassReference,
        val address: Address?,
        val fullPath: List<Identifier>,
        val pdaConfig: PDAConfig?,
        val relations: List<Identifier>
    ) {
        // An account is derived by the generated code when it has a fixed address, a PDA or relations
        val isInternallyConstructed: Boolean
            get() = address != null || pdaConfig != null || relations.isNotEmpty()
    }

    companion object
}
