/*
 * Encodes, signs, decodes and verifies Solana transactions in both the legacy and the V0
 * (address-table) wire formats. Signing and attaching encode the bundle's message once with
 * encodeMessage, collect one signature per signing key in the bundle's order, and prepend them
 * with encodeTransaction. Decoding reads the signature list and the version byte, then for V0
 * first reads the trailing address-table section and resolves its accounts. It then rewinds to
 * parse the header, keys, block hash and instructions against the combined account list. A decoded
 * Transaction keeps the source bytes as its encoded form rather than re-encoding.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.bincodec.CompactArrayCodec
import io.norvero.blockchain.solana.bincodec.CompactByteArrayCodec
import io.norvero.blockchain.solana.bincodec.SingleByteIntCodec
import io.norvero.blockchain.solana.bincodec.checkBit
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.AddressTableAccountRepository
import io.norvero.blockchain.solana.core.AuthoredSignature
import io.norvero.blockchain.solana.core.Signature
import io.norvero.blockchain.solana.core.programparser.TransactionParser
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.BlockHashInfo
import io.norvero.blockchain.solana.vendor.TweetNaclFast

/**
 * A version byte with this high bit set marks a versioned message, and its low seven bits carry
 * the version number. A legacy message has no such byte and starts directly with the header.
 */
internal const val V0_TRANSACTION_FLAG = 0x80.toByte()

class Transaction private constructor(
    val signatures: List<AuthoredSignature>,
    val bundle: ProgramInstructionBundle,
    val blockHash: BlockHash,
    val version: TransactionVersion,
    private val encoded: ByteArray
) {
    val accounts: List<InstructionAccountReference>
        get() = bundle.accounts
    val instructions: List<ProgramInstruction>
        get() = bundle.instructions

    // Equals the first signature, so it throws on a transaction with an empty signature list.
    val transactionID: Signature
        get() = signatures.first().signature

    internal fun verify() {
        // checks:
        // 1. signatures match signers
        // 2. all signatures are valid
        val signaturesByKey = signatures.associateBy { it.publicKey }
        // Signers are taken from the account flags and compared as sets with the signature keys,
        // so order is ignored here. Duplicate signature keys collapse in associateBy.
        val signers = accounts.filter { it.isSigner }.map { it.address }.toSet()
        if (signers != signaturesByKey.keys) {
            val excessSigners = (signaturesByKey.keys - signers).toList()
            val missingSigners = (signers - signaturesByKey.keys).toList()
            throw TransactionVerificationException("Signatures and signers lists do not match. There are missing signers: $missingSigners and excess signers: $excessSigners")
        }
        // The message is rebuilt from the bundle rather than taken from the encoded bytes, so
        // verification only succeeds if re-encoding reproduces exactly what was signed.
        val message = encodeMessage(bundle, blockHash)
        signatures.forEach {
            // Each entry is checked as an Ed25519 detached signature over the message, using its
            // own public key. The first failure throws, and later signatures are not checked.
            val signature = TweetNaclFast.Signature(it.publicKey.toByteArray(), null)
            if (!signature.detached_verify(message.data, it.signature.toByteArray())) {
                throw TransactionVerificationException("Signature verification failed for $it")
            }
        }
    }

    fun encode(): ByteArray {
        // Returns the stored array itself: the signed bytes for built transactions, or the exact
        // input for decoded ones.
        return encoded
    }

    /**
     * Pretty print transaction data
     */
    fun prettyPrint(): String = buildString {
        append("block hash: ${blockHash.toBase58()}\n")
        signatures.forEachIndexed { idx, sig ->
            append("signature $idx: ${sig.signature.toBase58()}\n")
        }
        append(bundle.prettyPrint())
    }

    // The three header counts assume accounts are ordered as writable signers, read-only signers,
    // writable non-signers, then read-only non-signers.
    private data class TransactionHeader(
        val numRequiredSignatures: Int,
        val numReadonlyRequiredSignatures: Int,
        val numReadonlyNonSignatureAccounts: Int
    ) : BinaryCodec<TransactionHeader> by TransactionHeader {

        fun isSigner(idx: Int): Boolean = idx < numRequiredSignatures

        /**
         * With 2 required signatures, 1 of them read-only, 1 read-only non-signer and 5 accounts,
         * indexes 0, 2 and 3 are writable and indexes 1 and 4 are read-only.
         */
        fun isWritable(idx: Int, total: Int) = if (isSigner(idx)) {
            idx < (numRequiredSignatures - numReadonlyRequiredSignatures)
        } else {
            idx < (total - numReadonlyNonSignatureAccounts)
        }

        companion object : BinaryCodec<TransactionHeader> {
            override fun readFrom(reader: BinaryReader): TransactionHeader {
                // Each count is a single byte, so the encoding holds only values that fit in one
                // byte.
                val numRequiredSignatures = reader.readByte().toInt()
                val numReadonlyRequiredSignatures = reader.readByte().toInt()
                val numReadonlyNonSignatureAccounts = reader.readByte().toInt()
                return TransactionHeader(
                    numRequiredSignatures,
                    numReadonlyRequiredSignatures,
                    numReadonlyNonSignatureAccounts
                )
            }

            override fun writeTo(writer: BinaryWriter, value: TransactionHeader) {
                writer.writeByte(value.numRequiredSignatures.toByte())
                writer.writeByte(value.numReadonlyRequiredSignatures.toByte())
                writer.writeByte(value.numReadonlyNonSignatureAccounts.toByte())
            }
        }
    }

    // Program and account references are positions in the message's account list, each stored as
    // one byte.
    private data class RawInstruction(val programIndex: Int, val accountIndexes: List<Int>, val data: ByteArray) {
        companion object : BinaryCodec<RawInstruction> {
            override fun readFrom(reader: BinaryReader): RawInstruction {
                // The program index is read unsigned, giving 0..255, while writeTo truncates it
                // with toByte.
                val programIndex = reader.readUByte().toInt()
                val accountIndexes = reader.readValue(CompactArrayCodec(SingleByteIntCodec))
                val data = reader.readValue(CompactByteArrayCodec)
                return RawInstruction(programIndex, accountIndexes, data)
            }

            override fun writeTo(writer: BinaryWriter, value: RawInstruction) {
                writer.writeByte(value.programIndex.toByte())
                writer.writeValue(value.accountIndexes, CompactArrayCodec(SingleByteIntCodec))
                writer.writeValue(value.data, CompactByteArrayCodec)
            }
        }
    }

    companion object {

        suspend fun decodeTransaction(
            source: ByteArray,
            parser: TransactionParser = TransactionParser.DEFAULT_PARSER,
            addressTableAccountRepository: AddressTableAccountRepository
        ): Transaction {
            val reader = BinaryReader(source)
            val signatures = reader.readValue(CompactArrayCodec(Signature))

            val transactionVersionField = reader.readByte()
            // The flag check decides the format, and the masked low bits give the version, for
            // example 0x80 gives 0.
            return if (transactionVersionField.checkBit(V0_TRANSACTION_FLAG)) {
                val version = (transactionVersionField.toInt() and 0x7f).toByte()
                decodeVersionedTransaction(
                    source, reader, signatures, version, parser, addressTableAccountRepository
                )
            } else {
                // For a legacy message the byte just read is the first header count, so the reader
                // steps back one byte before parsing the header.
                reader.seekRelative(-1)
                decodeLegacyTransaction(source, reader, signatures, parser)
            }
        }

        /**
         * Behaves like decodeTransaction but takes the address-table accounts as ready-made lists
         * instead of fetching the tables. Writable addresses come first, then read-only ones,
         * matching the index order of the combined account list. A legacy transaction ignores both
         * lists.
         */
        suspend fun decodeTransactionWithLoadedAddresses(
            source: ByteArray,
            parser: TransactionParser = TransactionParser.DEFAULT_PARSER,
            loadedWritableAddresses: List<Address>,
            loadedReadOnlyAddresses: List<Address>,
        ): Transaction {
            val additionalAccounts = loadedWritableAddresses.map {
                AccountWritable(it, InstructionAccountReference.ReferenceSource.LoadedAddress)
            } + loadedReadOnlyAddresses.map {
                AccountReadOnly(it, InstructionAccountReference.ReferenceSource.LoadedAddress)
            }

            val reader = BinaryReader(source)
            val signatures = reader.readValue(CompactArrayCodec(Signature))

            val transactionVersionField = reader.readByte()
            return if (transactionVersionField.checkBit(V0_TRANSACTION_FLAG)) {
                val version = (transactionVersionField.toInt() and 0x7f).toByte()
                if (version != 0.toByte()) {
                    throw UnsupportedTransactionVersionException(version.toInt())
                }

                // The table list is still read so the bundle keeps its external references, even
                // though the addresses themselves come from the arguments.
                val addressTables = readAddressTables(reader)

                parseTransactionWithAdditionalAccounts(
                    source,
                    reader,
                    signatures,
                    parser,
                    additionalAccounts,
                    addressTables,
                    TransactionVersion.V0
                )
            } else {
                reader.seekRelative(-1)
                decodeLegacyTransaction(source, reader, signatures, parser)
            }
        }

        fun encodeMessage(instructionsBundle: ProgramInstructionBundle, blockHash: BlockHash): EncodedMessage {
            val accounts = instructionsBundle.accounts
            val instructions = instructionsBundle.instructions

            // Indexes are positions in the full account list, while only internal keys are written
            // below. Decoding therefore resolves them correctly only when internal accounts
            // precede table-loaded ones. A program or account missing from the list fails at the
            // non-null assertion.
            val accountIndexes = accounts.mapIndexed { idx, account -> account.address to idx }.toMap()
            val rawInstructions = instructions.map { instruction ->
                val programIndex = accountIndexes[instruction.programID]!!
                RawInstruction(
                    programIndex,
                    instruction.accounts.map { accountIndexes[it.address]!! },
                    instruction.data
                )
            }

            // The format is chosen by content: any address-table reference forces V0, otherwise
            // the message stays legacy.
            val version = if (instructionsBundle.externalAccountReferences.isNotEmpty()) {
                TransactionVersion.V0
            } else {
                TransactionVersion.LEGACY
            }

            val internalAccountReferences = accounts
                .filter { it.source is InstructionAccountReference.ReferenceSource.Internal }

            // The header counts, like the written key list, cover only internal accounts, because
            // table-loaded accounts are not listed in the message.
            val header = calculateHeader(internalAccountReferences)

            val accountsPublicKeys = internalAccountReferences.map { it.address }

            val writer = BinaryWriter()
            // Layout: the V0 flag byte if versioned, then header, keys, block hash and
            // instructions, and the address-table section only for V0.
            if (version == TransactionVersion.V0) {
                writer.writeByte(V0_TRANSACTION_FLAG)
            }

            writer.writeValue(header)
            writer.writeValue(accountsPublicKeys, CompactArrayCodec(Address))
            writer.writeValue(blockHash)
            writer.writeValue(rawInstructions, CompactArrayCodec(RawInstruction))

            if (version == TransactionVersion.V0) {
                writer.writeValue(instructionsBundle.externalAccountReferences, CompactArrayCodec(AddressTableAccount))
            }

            return EncodedMessage(version, writer.get())
        }

        fun encodeMessage(instructionsBundle: ProgramInstructionBundle, blockHashInfo: BlockHashInfo) =
            encodeMessage(instructionsBundle, blockHashInfo.blockHash)

        /**
         * Signatures follow the order of bundle.signingPublicKeys, which must line up with the
         * leading signer keys so decoding can pair them by position. Extra signers are ignored,
         * and a missing one throws before anything is encoded.
         */
        suspend fun sign(signers: List<Signer>, bundle: ProgramInstructionBundle, blockHash: BlockHash): Transaction {
            val signersByKey = signers.associateBy { it.publicKey }
            val targetKeys = bundle.signingPublicKeys
            val messageData = encodeMessage(bundle, blockHash)
            val signatures = mutableListOf<AuthoredSignature>()
            for (publicKey in targetKeys) {
                val signer =
                    signersByKey[publicKey] ?: throw TransactionSigningException("No signer for public key $publicKey")
                signatures.add(signer.sign(messageData.data))
            }
            val encodedTransaction = encodeTransaction(signatures, messageData.data)
            return Transaction(signatures, bundle, blockHash, messageData.version, encodedTransaction)
        }

        suspend fun sign(signers: List<Signer>, bundle: ProgramInstructionBundle, blockHashInfo: BlockHashInfo) =
            sign(signers, bundle, blockHashInfo.blockHash)

        /**
         * Unlike sign, this accepts signatures produced elsewhere. It selects one per signing key,
         * drops extras, and then runs verify, so a wrong or invalid signature throws instead of
         * returning a transaction.
         */
        fun attachSignatures(
            signatures: List<AuthoredSignature>,
            bundle: ProgramInstructionBundle,
            blockHash: BlockHash
        ): Transaction {
            val signaturesByKey = signatures.associateBy { it.publicKey }
            val targetKeys = bundle.signingPublicKeys
            val messageData = encodeMessage(bundle, blockHash)
            val targetSignatures = targetKeys.map {
                signaturesByKey[it]
                    ?: throw TransactionSigningException("No signature found for public key $it")
            }
            val encodedTransaction = encodeTransaction(targetSignatures, messageData.data)
            val transaction = Transaction(targetSignatures, bundle, blockHash, messageData.version, encodedTransaction)
            transaction.verify()
            return transaction
        }

        fun attachSignatures(
            signatures: List<AuthoredSignature>,
            bundle: ProgramInstructionBundle,
            blockHashInfo: BlockHashInfo
        ): Transaction {
            return attachSignatures(signatures, bundle, blockHashInfo.blockHash)
        }

        /**
         * Walks the entire message only to reach its trailing address-table section and returns
         * the table addresses. A legacy transaction yields an empty list, and versions other than
         * 0 throw.
         */
        fun extractAddressTableAccounts(data: ByteArray): List<Address> {
            val reader = BinaryReader(data)
            reader.readValue(CompactArrayCodec(Signature))
            val transactionVersionField = reader.readByte()
            return if (transactionVersionField.checkBit(V0_TRANSACTION_FLAG)) {
                val version = (transactionVersionField.toInt() and 0x7f).toByte()
                if (version != 0.toByte()) {
                    throw UnsupportedTransactionVersionException(version.toInt())
                }
                reader.readValue(TransactionHeader)
                reader.readValue(CompactArrayCodec(Address))
                reader.readValue(BlockHash)
                reader.readValue(CompactArrayCodec(RawInstruction))
                reader.readValue(CompactArrayCodec(AddressTableAccount)).map { it.address }
            } else {
                emptyList()
            }
        }

        /**
         * Reads only the signature list and does not parse the message, so it works on any format
         * but throws when no signature is present.
         */
        fun extractTransactionID(raw: ByteArray): Signature {
            val reader= BinaryReader(raw)
            val signatures = reader.readValue(CompactArrayCodec(Signature))
            return signatures.first()
        }

        /**
         * For example, a fee payer that signs and writes, one read-only signer and one read-only
         * program give counts of 2, 1 and 1.
         */
        private fun calculateHeader(accounts: List<InstructionAccountReference>): TransactionHeader {
            val numRequiredSignatures = accounts.count { it.isSigner }
            val numReadonlyRequiredSignatures = accounts.count { it.isSigner && !it.isWritable }
            val numReadonlyNonSignatureAccounts = accounts.count { !it.isSigner && !it.isWritable }

            return TransactionHeader(
                numRequiredSignatures,
                numReadonlyRequiredSignatures,
                numReadonlyNonSignatureAccounts
            )
        }

        /**
         * Only the raw signatures are written, without their public keys, so decoding recovers
         * each key from the account at the same position.
         */
        fun encodeTransaction(authoredSignatures: List<AuthoredSignature>, message: ByteArray): ByteArray {
            val signatures = authoredSignatures.map { it.signature }
            val writer = BinaryWriter()
            writer.writeValue(signatures, CompactArrayCodec(Signature))
            writer.writeBytes(message)
            return writer.get()
        }

        private suspend fun decodeLegacyTransaction(
            source: ByteArray,
            reader: BinaryReader,
            signatures: List<Signature>,
            parser: TransactionParser
        ): Transaction {
            return parseTransactionWithAdditionalAccounts(
                source,
                reader,
                signatures,
                parser,
                emptyList(),
                emptyList(),
                TransactionVersion.LEGACY
            )
        }

        private suspend fun decodeVersionedTransaction(
            source: ByteArray,
            reader: BinaryReader,
            signatures: List<Signature>,
            version: Byte,
            parser: TransactionParser,
            addressTableAccountRepository: AddressTableAccountRepository
        ): Transaction {
            if (version != 0.toByte()) {
                throw UnsupportedTransactionVersionException(version.toInt())
            }

            // After this call the reader is back at the header start, so parsing continues from
            // the same place as for a legacy message.
            val addressTables = readAddressTables(reader)

            // All tables are fetched in one repository call. A table absent from the result fails
            // the whole decode with a plain Exception.
            val addressTablesContent =
                addressTableAccountRepository.getAddressTables(addressTables.map { it.address })
            val additionalAccounts = addressTables.map { tableAccount ->
                val table = addressTablesContent[tableAccount.address]
                    ?: throw Exception("Address table ${tableAccount.address} not found")
                AddressTableIndex(tableAccount, table.addresses)
            }

            val additionalAccountReferences = buildV0AddressIndex(additionalAccounts)

            return parseTransactionWithAdditionalAccounts(
                source,
                reader,
                signatures,
                parser,
                additionalAccountReferences,
                addressTables,
                TransactionVersion.V0
            )
        }

        private fun readAccountReferences(reader: BinaryReader): List<InstructionAccountReference> {
            val header = reader.readValue(TransactionHeader)
            val accounts = reader.readValue(CompactArrayCodec(Address))
            // Flags come from the header by position, and only the account at index 0 is passed
            // true for the fourth argument.
            return accounts.mapIndexed { index, account ->
                InstructionAccountReference(
                    account,
                    header.isSigner(index),
                    header.isWritable(index, accounts.size),
                    index == 0,
                    InstructionAccountReference.ReferenceSource.Internal
                )
            }
        }

        private fun readAddressTables(reader: BinaryReader): List<AddressTableAccount> {
            // Saving the position and seeking back lets the caller read the address-table section
            // before the accounts it resolves, even though it is stored last. The message is
            // parsed twice as a result.
            val messageStart = reader.position
            readAccountReferences(reader)
            reader.readValue(BlockHash)
            reader.readValue(CompactArrayCodec(RawInstruction))
            val addressTables = reader.readValue(CompactArrayCodec(AddressTableAccount))
            reader.seekTo(messageStart)
            return addressTables
        }

        private suspend fun parseTransactionWithAdditionalAccounts(
            source: ByteArray,
            reader: BinaryReader,
            signatures: List<Signature>,
            parser: TransactionParser,
            additionalAccounts: List<InstructionAccountReference>,
            addressTables: List<AddressTableAccount>,
            version: TransactionVersion,
        ): Transaction {
            val internalAccounts = readAccountReferences(reader)
            val blockHash = reader.readValue(BlockHash)
            val rawInstructions = reader.readValue(CompactArrayCodec(RawInstruction))
            // Signature i is paired with account key i. zip stops at the shorter list, so surplus
            // signatures or keys are silently left unpaired.
            val authoredSignatures = signatures.zip(internalAccounts) { sig, account ->
                AuthoredSignature(
                    account.address,
                    sig
                )
            }
            // Instruction indexes point into this combined list, internal keys first and then the
            // table-loaded accounts. An index past its end throws from List.get.
            val accounts = internalAccounts + additionalAccounts
            val instructions = rawInstructions.map {
                val rawInstruction = UnknownProgramInstruction(
                    accounts[it.programIndex].address,
                    it.accountIndexes.map(accounts::get),
                    it.data
                )
                // Every instruction is first built as an unknown instruction and then passed to
                // the parser for interpretation.
                parser.parseInstruction(rawInstruction)
            }

            reader.reset()
            return Transaction(
                authoredSignatures,
                ProgramInstructionBundle(accounts, instructions, addressTables),
                blockHash,
                version,
                source
            )
        }

        /**
         * Builds the table-loaded part of the account list. For each table, writable then
         * read-only indexes are mapped to addresses in that table's fetched contents, and an index
         * beyond them throws.
         */
        private fun buildV0AddressIndex(external: List<AddressTableIndex>): List<InstructionAccountReference> {
            val externalReferences = external.flatMap { index ->
                index.table.writableIndexes.map {
                    AccountWritable(
                        index.references[it],
                        InstructionAccountReference.ReferenceSource.ExternalTableReference(
                            index.table.address, it
                        )
                    )
                } + index.table.readOnlyIndexes.map {
                    AccountReadOnly(
                        index.references[it],
                        InstructionAccountReference.ReferenceSource.ExternalTableReference(
                            index.table.address, it
                        )
                    )
                }
            }

            // Writable entries of every table are placed before any read-only entry. For example,
            // table A with writable [1] and read-only [2], plus table B with writable [0], gives
            // A[1], B[0], A[2].
            return externalReferences.filterIsInstance<AccountWritable>() +
                    externalReferences.filterIsInstance<AccountReadOnly>()
        }
    }
}
