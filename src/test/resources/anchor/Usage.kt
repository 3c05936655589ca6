/*
 * Exercises the generated vault and ledger clients without a node. Instructions are built through
 * the generated builders and their bytes and account lists are compared with hand-written
 * expectations. Each instruction is then parsed back from raw data through one parser registered
 * for both programs. Accounts and events are decoded as well. The functions take their addresses
 * and AccountInfo values from the caller and share only the file-level parser.
 */
package usage

import gen.ledger.account.EntryAccount
import gen.ledger.event.RecordedEvent
import gen.ledger.model.Kind
import gen.ledger.model.Shape
import gen.ledger.program.LedgerProgram
import gen.ledger.program.addLedgerProgramParser
import gen.ledger.program.ledger
import gen.vault.account.VaultAccount
import gen.vault.event.DepositedEvent
import gen.vault.instruction.DepositInstruction
import gen.vault.model.Note
import gen.vault.model.Status
import gen.vault.model.VaultContent
import gen.vault.program.VaultProgram
import gen.vault.program.addVaultProgramParser
import gen.vault.program.vault
import io.norvero.blockchain.solana.anchor.InvalidAccountTypeException
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.SignerWritable
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import java.util.Optional
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

// Calls the clients generated from ledger-v1.json and vault-v2.json as a user would; compiled with
// them in AnchorCodegenTest.

private val parser = TransactionParserBuilder.buildParser {
    // Both generated parsers are registered, so one parser decodes instructions and events of
    // either program.
    it.addVaultProgramParser()
    it.addLedgerProgramParser()
}

/**
 * The first eight bytes of the SHA-256 of a "namespace:name" string. The ledger discriminators are
 * rebuilt with this, while the vault ones are written out as literals.
 */
private fun sha8(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).copyOf(8)

/**
 * Builds a bundle with the given fee payer only to collect its instructions. Nothing is signed or
 * sent.
 */
private fun instructions(feePayer: Address, add: InstructionBundleBuilder.() -> Unit): List<ProgramInstruction> =
    InstructionBundleBuilder().apply { feePayer(feePayer); add() }.build().instructions

/**
 * Rewraps the program id, accounts and data as an unknown instruction, so the parser must decode
 * from the bytes alone. Equality with the original then shows the encoding round-trips.
 */
private fun parsedBack(ix: ProgramInstruction) =
    runBlocking { parser.parseInstruction(UnknownProgramInstruction(ix.programID, ix.accounts, ix.data)) }

fun vaultDeposit(owner: Address) {
    // The builder lambda returns Unit, so the derived addresses returned by vault.deposit are
    // captured in this var.
    var pdas: DepositInstruction.DepositPDAs? = null
    val ix = instructions(owner) {
        pdas = vault.deposit(owner, 7u, listOf(1u, 2u), Optional.of(Note("hi", Optional.of(5uL))))
    }.single()
    // The seeds are a literal, the owner's bytes and the u8 argument 7 as a single byte. The
    // generated code must use this order for the derived address to match.
    val seeds = listOf("vault".toByteArray(), owner.toByteArray(), byteArrayOf(7))
    val vaultAddress = ProgramDerivedAddress.findProgramAddress(seeds, VaultProgram.programID).address

    assertEquals(VaultProgram.programID, ix.programID)
    // discriminator from the IDL, u8, [u32; 2], Some(Note { "hi", COption Some(5u64) })
    assertContentEquals(
        byteArrayOf(-14, 35, -58, -119, 82, -31, -14, -74, 7, 1, 0, 0, 0, 2, 0, 0, 0) +
            byteArrayOf(1, 2, 0, 0, 0, 104, 105, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0),
        ix.data,
    )
    val systemProgram = Address("11111111111111111111111111111111")
    // The owner signs and is writable, the derived vault account is writable, and the system
    // program comes last as read-only.
    assertEquals(listOf(SignerWritable(owner), AccountWritable(vaultAddress), AccountReadOnly(systemProgram)), ix.accounts)
    assertEquals(vaultAddress, pdas!!.vaultAccount.address)
    assertEquals(ix, parsedBack(ix))

    // string and bytes arguments seed with their raw bytes
    val profile = instructions(owner) { vault.register(owner, "alice", byteArrayOf(1, 2)) }.single()
    val profileSeeds = listOf("profile".toByteArray(), "alice".toByteArray(), byteArrayOf(1, 2))
    val profileAddress = ProgramDerivedAddress.findProgramAddress(profileSeeds, VaultProgram.programID).address
    // Index 1 is the account derived from the name and bytes arguments.
    assertEquals(AccountWritable(profileAddress), profile.accounts[1])
}

fun ledgerRecord(owner: Address, entry: Address) {
    // The two calls cover a Shape variant with no fields and one with fields, plus both Kind
    // values and both Optional states.
    val (unit, data) = instructions(owner) {
        ledger.record(entry, owner, Shape.Empty, 9uL, Optional.of("m"), Kind.CREDIT)
        ledger.record(entry, owner, Shape.Pair(-1, true), 1uL, Optional.empty(), Kind.DEBIT)
    }
    // derived discriminator, tag 0 of Shape, u64, Some("m"), Kind tag 1
    assertContentEquals(sha8("global:record") + byteArrayOf(0, 9, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 109, 1), unit.data)
    assertContentEquals(sha8("global:record") + byteArrayOf(2, -1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0), data.data)
    // The entry is writable, and the owner signs but stays read-only.
    assertEquals(listOf(AccountWritable(entry), SignerReadOnly(owner)), unit.accounts)
    assertEquals(unit, parsedBack(unit))
    assertEquals(data, parsedBack(data))
}

fun vaultAccount(owner: Address, account: AccountInfo, otherAccount: AccountInfo) {
    // The decoded content must match field for field, including a signed list and an enum.
    assertEquals(VaultContent(owner, 42uL, listOf(-1L, 3L), Status.CLOSED), VaultAccount.decodeAccount(account).content)
    // Decoding an account of another type must throw InvalidAccountTypeException rather than
    // return content.
    assertFailsWith<InvalidAccountTypeException> { VaultAccount.decodeAccount(otherAccount) }
}

fun ledgerEntry(account: AccountInfo) {
    // a negative i16 reads back signed
    assertEquals(listOf(-3, 5), EntryAccount.decodeAccount(account).content.points)
}

fun events(owner: Address) {
    // A literal discriminator is followed by the owner's 32 bytes and 42 as a little-endian u64.
    val deposited = byteArrayOf(111, -115, 26, 45, -95, 35, 100, 57) + owner.toByteArray() + byteArrayOf(42, 0, 0, 0, 0, 0, 0, 0)
    assertEquals(DepositedEvent(owner, 42uL), parser.parseEvent(VaultProgram.programID, deposited))
    // A derived event discriminator is followed by 3 as a little-endian u64 and one byte for Kind.
    val recorded = sha8("event:Recorded") + byteArrayOf(3, 0, 0, 0, 0, 0, 0, 0, 1)
    // parseEvent chooses the event decoder by program id, so the same parser decodes events from
    // either program.
    assertEquals(RecordedEvent(3uL, Kind.CREDIT), parser.parseEvent(LedgerProgram.programID, recorded))
}
