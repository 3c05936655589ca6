package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter

import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

object ExtensionTLVCodec : BinaryCodec<Extension> {

    // sealed subclasses of Extension, found through reflection
    private val extensions: List<KClass<out Extension>> = Extension::class.sealedSubclasses

    // this maps the extensions' companion codecs against their descriptors/ids
    private val extensionsByID: Map<ExtensionDescriptor, ExtensionSerializable> =
        extensions.associate { ext ->
            val companion = ext.companionObjectInstance as ExtensionSerializable
            // A subclass whose companion is absent or not ExtensionSerializable makes this object
            // fail to initialize. With duplicate ids, the last one wins.
            companion.id to companion
        }

    override fun readFrom(reader: BinaryReader): Extension {

        val rawID = reader.readUInt16()
        val id = ExtensionDescriptor.decode(rawID)

        val dataLength = reader.readUInt16()
        // The whole payload is taken first, so a codec reading fewer bytes cannot shift the next
        // header.
        val data = reader.readBytes(dataLength)

        val decodedById = id?.let { extensionsByID[id] }
        val instanceReader = BinaryReader(data)

        // Unknown or unregistered ids keep the raw id and bytes, so writeTo can emit them again.
        return decodedById?.readFrom(instanceReader)
            ?: UnknownExtension(rawID, data)
    }

    override fun writeTo(writer: BinaryWriter, value: Extension) {
        // The payload is encoded first because its size goes in the header. For example,
        // NonTransferable writes id 9, length 0 and no data, 4 bytes in all.
        val extensionWriter = BinaryWriter().also { it.writeValue(value) }
        val data = extensionWriter.get()

        val id = when(value) {
            // this is all for the sake of UnknownExtension decoding of which
            // we may know nothing but the id and data
            is UnknownExtension -> value.originalID
            else -> value.id.id
        }

        val length = data.size

        writer.writeInt16(id)
        writer.writeInt16(length)
        writer.writeBytes(data)
    }

}
