/*
 * Teaches a Jackson ObjectMapper to read and write IDL v1 type references and enum variant
 * payloads. In JSON a type reference is either a bare string naming a primitive or an object
 * describing a composed type. The type deserializer chooses by the current token, and the
 * serializer writes the same two shapes back. Enum variant values are first read as a tree and
 * then bound as a field or a type, and the type branch runs back through the type deserializer, so
 * both modules belong on the same mapper.
 */
package io.norvero.blockchain.solana.anchor.idl.v1

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import io.norvero.blockchain.solana.util.writeAsBean

/**
 * Registers both modules, since reading enum variants relies on the TypeIDLv1 deserializer being
 * present.
 */
fun registerIDLv1Serializers(mapper: ObjectMapper) {
    registerTypeSerializer(mapper)
    registerEnumVariantsSerializer(mapper)
}

fun registerTypeSerializer(mapper: ObjectMapper) {
    val deserializer = object : StdDeserializer<TypeIDLv1>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): TypeIDLv1 {
            // A string token is looked up in BY_VALUE, and an unknown id throws instead of
            // yielding null; any other token is bound as TypeComposedIDLv1.
            if (parser.currentToken == JsonToken.VALUE_STRING) {
                val id = parser.valueAsString
                return TypePrimitiveIDLv1.BY_VALUE[id] ?: throw Exception("Unknown primitive type $id")
            } else {
                return ctx.readValue(parser, TypeComposedIDLv1::class.java)
            }
        }
    }
    // Mirrors the deserializer, so a primitive read from a string is written back as the same
    // string.
    val serializer = object : StdSerializer<TypeIDLv1>(null as Class<TypeIDLv1>?) {
        override fun serialize(value: TypeIDLv1, generator: JsonGenerator, provider: SerializerProvider) {
            // Primitives are written as their plain id string
            when (value) {
                is TypePrimitiveIDLv1 -> generator.writeString(value.id)
                is TypeComposedIDLv1 -> writeAsBean(value, generator, provider)
            }
        }
    }
    val module = SimpleModule()
    module.addSerializer(TypeIDLv1::class.java, serializer)
    module.addDeserializer(TypeIDLv1::class.java, deserializer)
    mapper.registerModule(module)
}

fun registerEnumVariantsSerializer(mapper: ObjectMapper) {
    val deserializer = object : StdDeserializer<EnumVariantValueIDLv1>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): EnumVariantValueIDLv1 {
            // The value is buffered as a tree so its keys can be checked before a target class is
            // chosen.
            val rawValue: JsonNode = parser.codec.readTree(parser)
            // An object with a "name" key becomes a field. Anything else, such as a bare string,
            // has no "name" and goes to TypeIDLv1, which then takes its primitive branch.
            return if (rawValue.has("name")) {
                ctx.readTreeAsValue(rawValue, FieldIDLv1::class.java)
            } else {
                ctx.readTreeAsValue(rawValue, TypeIDLv1::class.java)
            }
        }
    }
    // Only a deserializer is added here, so writing EnumVariantValueIDLv1 uses Jackson's default
    // handling.
    val module = SimpleModule()
    module.addDeserializer(EnumVariantValueIDLv1::class.java, deserializer)
    mapper.registerModule(module)
}
