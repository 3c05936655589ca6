package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.spl.program.token2022.account.Token2022Account

object ExtensionListCodec : BinaryCodec<List<Extension>> {
    override fun readFrom(reader: BinaryReader): List<Extension> {
        // Offsets below are absolute, so reading starts from the buffer's beginning whatever its
        // position was.
        reader.reset()
        var bytesRemaining = reader.remainingBytesCount
        // Data of 165 bytes or fewer holds no extension area.
        if (bytesRemaining <= Token2022Account.BASE_TOKEN_ACCOUNT_SIZE) {
            return emptyList()
        }
        val extensions = ArrayList<Extension>()
        // Skips the 165-byte base and the single byte at index 165.
        reader.seekTo(166)
        bytesRemaining = reader.remainingBytesCount
        // A TLV header is 4 bytes, so fewer trailing bytes are left unread; a header with no data
        // (such as ImmutableOwner) is still an entry.
        while (bytesRemaining >= 4) {
            val extension: Extension = ExtensionTLVCodec.readFrom(reader)
            extensions.add(extension)
            bytesRemaining = reader.remainingBytesCount
        }
        return extensions
    }

    override fun writeTo(writer: BinaryWriter, value: List<Extension>) {
        // pad if encoding to an account and length is too short
        if (writer.position < 166) {
            // Zero padding, up to and including the account type byte at 165, puts the first TLV
            // at offset 166, where readFrom seeks.
            writer.fillTo(0.toByte(), 166)
        }
        for (extension in value) {
            ExtensionTLVCodec.writeTo(writer, extension)
        }
    }
}
