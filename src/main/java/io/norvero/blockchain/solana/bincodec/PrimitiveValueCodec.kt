/*
 * Groups one FixedSizeBinaryCodec object per primitive type. Each object forwards to the matching
 * BinaryReader or BinaryWriter call and declares its byte width as size, which
 * FixedSizeBinaryOptional uses to zero-fill an absent value. No object here does byte-order or
 * range handling itself.
 */
package io.norvero.blockchain.solana.bincodec

object PrimitiveValueCodec {
    object Int64Codec : FixedSizeBinaryCodec<Long> {
        override val size = 8
        override fun readFrom(reader: BinaryReader): Long {
            return reader.readInt64()
        }

        override fun writeTo(writer: BinaryWriter, value: Long) {
            writer.writeInt64(value)
        }
    }

    /**
     * Same 8-byte width as Int64Codec; only the Kotlin type differs, which allows unsigned values
     * above Long.MAX_VALUE.
     */
    object UInt64Codec : FixedSizeBinaryCodec<ULong> {
        override val size = 8
        override fun readFrom(reader: BinaryReader): ULong {
            return reader.readUInt64()
        }

        override fun writeTo(writer: BinaryWriter, value: ULong) {
            writer.writeUInt64(value)
        }
    }

    /**
     * Int is shared by Int32Codec, Int16Codec and UInt16Codec, so choose among them by wire width,
     * not by Kotlin type.
     */
    object Int32Codec : FixedSizeBinaryCodec<Int> {
        override val size = 4
        override fun readFrom(reader: BinaryReader): Int {
            return reader.readInt32()
        }

        override fun writeTo(writer: BinaryWriter, value: Int) {
            writer.writeInt32(value)
        }
    }

    object UInt32Codec : FixedSizeBinaryCodec<UInt> {
        override val size = 4
        override fun readFrom(reader: BinaryReader): UInt {
            return reader.readUInt32()
        }

        override fun writeTo(writer: BinaryWriter, value: UInt) {
            writer.writeUInt32(value)
        }
    }

    /**
     * Carries a 2-byte value in an Int, so the type itself does not limit the value to 16 bits.
     */
    object Int16Codec : FixedSizeBinaryCodec<Int> {
        override val size = 2
        override fun readFrom(reader: BinaryReader): Int {
            return reader.readInt16()
        }

        override fun writeTo(writer: BinaryWriter, value: Int) {
            writer.writeInt16(value)
        }
    }

    /**
     * An unsigned 16-bit field still uses Int, which holds 0..65535 without sign issues, but is
     * written in only 2 bytes.
     */
    object UInt16Codec : FixedSizeBinaryCodec<Int> {
        override val size = 2
        override fun readFrom(reader: BinaryReader): Int {
            return reader.readUInt16()
        }

        override fun writeTo(writer: BinaryWriter, value: Int) {
            writer.writeUInt16(value)
        }
    }

    object ByteCodec : FixedSizeBinaryCodec<Byte> {
        override val size = 1
        override fun readFrom(reader: BinaryReader): Byte {
            return reader.readByte()
        }

        override fun writeTo(writer: BinaryWriter, value: Byte) {
            writer.writeByte(value)
        }
    }

    /**
     * Same one-byte width as ByteCodec; only the Kotlin type is unsigned.
     */
    object UByteCodec : FixedSizeBinaryCodec<UByte> {
        override val size = 1
        override fun readFrom(reader: BinaryReader): UByte {
            return reader.readUByte()
        }

        override fun writeTo(writer: BinaryWriter, value: UByte) {
            writer.writeUByte(value)
        }
    }

    /**
     * Floating-point codecs use the IEEE 754 widths: 4 bytes for Float and 8 for Double.
     */
    object FloatCodec : FixedSizeBinaryCodec<Float> {
        override val size = 4
        override fun readFrom(reader: BinaryReader): Float {
            return reader.readFloat()
        }

        override fun writeTo(writer: BinaryWriter, value: Float) {
            writer.writeFloat(value)
        }
    }

    object DoubleCodec : FixedSizeBinaryCodec<Double> {
        override val size = 8
        override fun readFrom(reader: BinaryReader): Double {
            return reader.readDouble()
        }

        override fun writeTo(writer: BinaryWriter, value: Double) {
            writer.writeDouble(value)
        }
    }
}
