/*
 * Maps enum constants to and from an underlying encoded value. Writing hands the constant's value
 * to valueCodec. Reading decodes a value with valueCodec, then looks for the constant that carries
 * it.
 */
package io.norvero.blockchain.solana.bincodec

class BinaryEnumCodec<T, VAL>(
    private val enumValues: Array<T>,
    private val valueCodec: BinaryCodec<VAL>,
) : BinaryCodec<T> where T : Enum<T>, T : BinaryEnum<T, VAL> {

    companion object {
        /**
         * The reified type parameter lets enumValues<T>() supply the constant array, so callers
         * pass only the value codec.
         */
        inline fun <reified T, VAL> createEnumCodec(valueCodec: BinaryCodec<VAL>) where T : Enum<T>, T : BinaryEnum<T, VAL> =
            BinaryEnumCodec(enumValues<T>(), valueCodec)
    }

    override fun readFrom(reader: BinaryReader): T {
        val value = reader.readValue(valueCodec)
        // A linear search by equality: if two constants share a value, the first in declaration
        // order wins, and a value matching no constant throws.
        val enumVal = enumValues.find { it.value == value }
        if (enumVal != null) return enumVal
        throw IllegalArgumentException("Unknown enum value $value")
    }

    override fun writeTo(writer: BinaryWriter, value: T) {
        writer.writeValue(value.value, valueCodec)
    }
}
