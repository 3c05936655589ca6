/*
 * Adds Jackson modules that map IDL v2 union-like values between compact JSON and their Kotlin
 * variants. Each helper builds its own SimpleModule and registers it on the passed mapper, and
 * registerIDLv2Serializers runs all of them. Types and array lengths pick a variant from the
 * current token: a bare string or integer goes one way, and anything else goes the other. Both
 * serialize back to that same shape. Defined fields are only deserialized, by buffering the node
 * and checking for a "name" key.
 */
package io.norvero.blockchain.solana.anchor.idl.v2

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
import io.norvero.blockchain.solana.util.registerAddressSerializer
import io.norvero.blockchain.solana.util.writeAsBean

/**
 * Runs the four registration helpers in order. The unnamed branch of the defined-field
 * deserializer reads TypeIDLv2, which goes through the type deserializer registered here.
 */
fun registerIDLv2Serializers(mapper: ObjectMapper) {
    registerTypeSerializer(mapper)
    registerArrayLengthSerializer(mapper)
    registerAddressSerializer(mapper)
    registerDefinedFieldSerializer(mapper)
}

fun registerArrayLengthSerializer(mapper: ObjectMapper) {
    val arrayLengthModule = SimpleModule()

    // A length either serializes as a bare number or, for the generic variant, as a plain bean.
    val arrayLenSerializer = object : StdSerializer<ArrayLengthIDLv2>(null as Class<ArrayLengthIDLv2>?) {
        override fun serialize(value: ArrayLengthIDLv2, generator: JsonGenerator, provider: SerializerProvider) {
            when (value) {
                is ArrayLengthValue -> generator.writeNumber(value.value)
                is ArrayLengthGeneric -> writeAsBean(value, generator, provider)
            }
        }
    }

    arrayLengthModule.addSerializer(ArrayLengthIDLv2::class.java, arrayLenSerializer)

    val arrayLengthDeserializer = object : StdDeserializer<ArrayLengthIDLv2>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): ArrayLengthIDLv2 {
            // An integer token such as 32 becomes ArrayLengthValue(32), while floats, strings and
            // objects all take the generic branch.
            return if (parser.currentToken == JsonToken.VALUE_NUMBER_INT) {
                ArrayLengthValue(parser.valueAsLong)
            } else {
                // Asking for the concrete ArrayLengthGeneric class keeps the lookup from landing
                // back in this deserializer, which is registered for the base type only.
                ctx.readValue(parser, ArrayLengthGeneric::class.java)!!
            }
        }
    }

    arrayLengthModule.addDeserializer(ArrayLengthIDLv2::class.java, arrayLengthDeserializer)
    mapper.registerModule(arrayLengthModule)
}

fun registerTypeSerializer(mapper: ObjectMapper) {
    // Deserialize
    val typeModule = SimpleModule()
    val typeDeserializer = object : StdDeserializer<TypeIDLv2>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): TypeIDLv2 {
            return if (parser.currentToken == JsonToken.VALUE_STRING) {
                val id = parser.valueAsString
                // A string id is looked up in BY_VALUE, and an unmatched string throws rather than
                // being tried as a composed type.
                TypePrimitiveIDLv2.BY_VALUE[id] ?: throw Exception("Unknown primitive type $id")
            } else {
                ctx.readValue(parser, TypeComposedIDLv2::class.java)!!
            }
        }
    }
    // Mirrors the deserializer: primitives go out as their bare id string, so the written JSON
    // reads back through the same branch.
    typeModule.addSerializer(TypeIDLv2::class.java, object : StdSerializer<TypeIDLv2>(null as Class<TypeIDLv2>?) {
        override fun serialize(value: TypeIDLv2, generator: JsonGenerator, provider: SerializerProvider) {
            when (value) {
                is TypePrimitiveIDLv2 -> generator.writeString(value.id)
                is TypeComposedIDLv2 -> writeAsBean(value, generator, provider)
            }
        }
    })
    typeModule.addDeserializer(TypeIDLv2::class.java, typeDeserializer)
    mapper.registerModule(typeModule)
}

fun registerDefinedFieldSerializer(mapper: ObjectMapper) {
    val definedFieldModule = SimpleModule()
    val definedFieldDeserializer = object : StdDeserializer<DefinedFieldIDLv2>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): DefinedFieldIDLv2 {
            // The whole value is read into a tree first because the branch depends on its keys and
            // the parser cannot be rewound.
            val rawValue = parser.codec.readTree<JsonNode>(parser)
            // has returns false for non-object nodes, so a bare string such as a primitive type id
            // takes the type branch, while an object with "name" becomes FieldIDLv2.
            val isNamed = rawValue.has("name")
            return (if (isNamed) {
                ctx.readTreeAsValue(rawValue, FieldIDLv2::class.java)
            } else {
                ctx.readTreeAsValue(rawValue, TypeIDLv2::class.java)
            })!!
        }
    }
    // No serializer is added for DefinedFieldIDLv2 here.
    definedFieldModule.addDeserializer(DefinedFieldIDLv2::class.java, definedFieldDeserializer)
    mapper.registerModule(definedFieldModule)
}
