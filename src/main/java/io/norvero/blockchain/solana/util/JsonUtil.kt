/*
 * Adds Jackson modules to an ObjectMapper so that particular types are read and written as
 * scalars. Address, Signature and BlockHash become Base58 strings, and ULong becomes a JSON
 * number. Each register function builds one anonymous serializer and one deserializer, puts them
 * in a fresh SimpleModule keyed by the exact class, and registers that module on the given mapper.
 * The two inline helpers do the same for any reified type, using caller-supplied conversion
 * lambdas. writeAsBean is separate: it serves custom serializers that must fall back to ordinary
 * bean output.
 */
package io.norvero.blockchain.solana.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.rpc.model.BlockHash
import java.math.BigInteger

/**
 * Writes [value] as a plain bean of its own class. A custom serializer registered for a supertype
 * calls this for its subtypes, since the mapper would pick that same serializer again for them.
 */
fun writeAsBean(value: Any, generator: JsonGenerator, provider: SerializerProvider) {
    // The factory builds a new bean serializer for the runtime class. It does not look up the
    // mapper's registered serializers, so it cannot land back in the caller's custom serializer
    // and recurse.
    BeanSerializerFactory.instance
        .createSerializer(provider, provider.constructType(value.javaClass))
        .serialize(value, generator, provider)
}

/**
 * Register custom serializer-deserializer to ObjectMapper
 *
 * @param mapper json object mapper
 * @param serializer serializer function of object into string value
 * @param deserializer deserializer function of string value into object
 */
inline fun <reified T> registerJacksonStringValueSerializer(
    mapper: ObjectMapper,
    crossinline serializer: (value: T) -> String,
    crossinline deserializer: (value: String) -> T
) {
    // The null handled type is allowed because the module below registers this serializer under an
    // explicit class. The function has to be inline with a reified T so that T::class.java is
    // available at runtime.
    val jacksonSerializer = object : StdSerializer<T>(null as Class<T>?) {
        override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeString(serializer(value))
        }
    }
    val jacksonDeserializer = object : StdDeserializer<T>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): T {
            // valueAsString returns the current token's text, so a JSON string such as "abc"
            // reaches the lambda unchanged.
            return deserializer(parser.valueAsString)
        }
    }

    val module = SimpleModule()
    // Registration is by exact class. A subclass of T is not matched by this serializer, so it is
    // written by Jackson's default handling.
    module.addSerializer(T::class.java, jacksonSerializer)
    module.addDeserializer(T::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}

/**
 * Register custom numeric serializer-deserializer to ObjectMapper
 *
 * @param mapper json object mapper
 * @param serializer serializer function of object into numeric value
 * @param deserializer deserializer function of numeric value into object
 */
inline fun <reified T> registerJacksonNumericValueSerializer(
    mapper: ObjectMapper,
    crossinline serializer: (value: T) -> BigInteger,
    crossinline deserializer: (value: BigInteger) -> T
) {
    val jacksonSerializer = object : StdSerializer<T>(null as Class<T>?) {
        override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeNumber(serializer(value))
        }
    }
    val jacksonDeserializer = object : StdDeserializer<T>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): T {
            // bigIntegerValue requires a numeric token. A quoted number such as "5" makes Jackson
            // throw instead of converting it.
            return deserializer(parser.bigIntegerValue)
        }
    }

    val module = SimpleModule()
    module.addSerializer(T::class.java, jacksonSerializer)
    module.addDeserializer(T::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}

fun registerAddressSerializer(mapper: ObjectMapper) {
    // An Address is written as its toBase58 text. It is read back by passing the JSON string to
    // the Address constructor, so a round trip depends on that constructor accepting the same
    // text.
    val jacksonSerializer = object : StdSerializer<Address>(null as Class<Address>?) {
        override fun serialize(value: Address, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeString(value.toBase58())
        }
    }
    val jacksonDeserializer = object : StdDeserializer<Address>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): Address {
            return Address(parser.valueAsString)
        }
    }

    val module = SimpleModule()
    module.addSerializer(Address::class.java, jacksonSerializer)
    module.addDeserializer(Address::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}

fun registerSignatureSerializer(mapper: ObjectMapper) {
    // This follows the same Base58 string pattern as Address, using Signature.toBase58 and the
    // Signature(String) constructor.
    val jacksonSerializer = object : StdSerializer<Signature>(null as Class<Signature>?) {
        override fun serialize(value: Signature, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeString(value.toBase58())
        }
    }
    val jacksonDeserializer = object : StdDeserializer<Signature>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): Signature {
            return Signature(parser.valueAsString)
        }
    }

    val module = SimpleModule()
    module.addSerializer(Signature::class.java, jacksonSerializer)
    module.addDeserializer(Signature::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}

fun registerBlockHashSerializer(mapper: ObjectMapper) {
    // This follows the same Base58 string pattern again, for BlockHash.
    val jacksonSerializer = object : StdSerializer<BlockHash>(null as Class<BlockHash>?) {
        override fun serialize(value: BlockHash, gen: JsonGenerator, provider: SerializerProvider) {
            gen.writeString(value.toBase58())
        }
    }
    val jacksonDeserializer = object : StdDeserializer<BlockHash>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): BlockHash {
            return BlockHash(parser.valueAsString)
        }
    }

    val module = SimpleModule()
    module.addSerializer(BlockHash::class.java, jacksonSerializer)
    module.addDeserializer(BlockHash::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}

fun registerULongSerializer(mapper: ObjectMapper) {
    val jacksonSerializer = object : StdSerializer<ULong>(null as Class<ULong>?) {
        override fun serialize(value: ULong, gen: JsonGenerator, provider: SerializerProvider) {
            // Writing through BigInteger keeps the unsigned value. ULong.MAX_VALUE is emitted as
            // 18446744073709551615, not as the signed long -1.
            gen.writeNumber(value.toBigInteger())
        }
    }
    val jacksonDeserializer = object : StdDeserializer<ULong>(null as Class<*>?) {
        override fun deserialize(parser: JsonParser, ctx: DeserializationContext): ULong {
            return parser.bigIntegerValue.toULong()
        }
    }

    val module = SimpleModule()
    module.addSerializer(ULong::class.java, jacksonSerializer)
    module.addDeserializer(ULong::class.java, jacksonDeserializer)
    mapper.registerModule(module)
}
