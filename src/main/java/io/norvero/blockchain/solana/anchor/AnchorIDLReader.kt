/*
 * Parses IDL JSON into a ProgramDefinition, accepting either of two IDL formats. One Jackson
 * mapper with serializers for both formats is built per reader and used by every call. Decoding
 * tries v1 first and falls back to v2, and a new processor object handles each parsed IDL.
 */
package io.norvero.blockchain.solana.anchor

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import io.norvero.blockchain.solana.anchor.idl.v1.ProgramIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.registerIDLv1Serializers
import io.norvero.blockchain.solana.anchor.idl.v2.ProgramIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.registerIDLv2Serializers
import io.norvero.blockchain.solana.anchor.model.ProgramDefinition
import io.norvero.blockchain.solana.core.Address

class AnchorIDLReader {

    private val mapper = jacksonObjectMapper().apply {
        registerIDLv1Serializers(this)
        registerIDLv2Serializers(this)
    }

    /**
     * Decode an IDL JSON representation to a [ProgramDefinition] object.
     *
     * @param [source] The IDL JSON.
     */
    fun decodeIDL(source: String, address: Address): ProgramDefinition {
        // A failure in either v1 parsing or v1 processing triggers the v2 attempt; if v2 also
        // fails, both causes are combined in one IDLProcessingException.
        return runCatching {
            val idl: ProgramIDLv1 = mapper.readValue(source)
            processIDLv1(idl, address)
        }.recover { e1 ->
            runCatching {
                val idl: ProgramIDLv2 = mapper.readValue(source)
                processIDLv2(idl, address)
            }.recover { e2 ->
                throw IDLProcessingException(e1, e2)
            }.getOrThrow()
        }.getOrThrow()
    }

    private fun processIDLv1(programIDL: ProgramIDLv1, address: Address): ProgramDefinition =
        IDLv1Processor().processIDL(programIDL, address)

    private fun processIDLv2(programIDL: ProgramIDLv2, address: Address): ProgramDefinition =
        IDLv2Processor().processIDLv2(programIDL, address)
}
