/*
 * Tests Anchor client generation end to end. The lazy sources directory holds clients generated
 * from both sample IDLs. The lazy usage class is compiled from those sources and loaded, so
 * sources must exist first. Both are built once and shared by all tests, and each test calls one
 * Usage.kt function through use.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Generates the clients of both sample IDLs, compiles them with the Kotlin compiler against this
 * library and runs them through src/test/resources/anchor/Usage.kt.
 */
class AnchorCodegenTest {
    companion object {
        /**
         * The SHA-256 of the text "owner", a fixed 32-byte address that the tests pass to
         * Usage.kt.
         */
        private val OWNER = Address(MessageDigest.getInstance("SHA-256").digest("owner".toByteArray()))

        /** Preloaded in the stand-in: a vault account of OWNER and the vault program's IDL account. */
        private val VAULT_ACCOUNT = Address("3AziwrChrsAvafTMEdsXxWwcxAknrCYuDx2tfcyYVZxr")
        private val IDL_ACCOUNT = Address("rocb85vD5tcFHrDGVYR9srngfWvCZboUQ7HH1pTPEBe")

        /** Both clients, written by generateProgramLibrary(...).write(), with Usage.kt beside them. */
        private val sources: Path by lazy {
            val dir = Files.createTempDirectory("anchor-sources")
            val reader = AnchorIDLReader()
            // Each triple holds an IDL resource name, its program address and a suffix, which
            // gives the packages gen.ledger and gen.vault and subdirectories of the same names.
            for ((idl, address, name) in listOf(
                Triple("ledger-v1", LEDGER_PROGRAM, "ledger"),
                Triple("vault-v2", VAULT_PROGRAM, "vault"),
            )) {
                val program = reader.decodeIDL(resourceText("/anchor/$idl.json"), address)
                AnchorCodeGenerator().generateProgramLibrary(program, "gen.$name", dir.resolve(name).toString()).write()
            }
            dir.resolve("Usage.kt").writeText(resourceText("/anchor/Usage.kt"))
            dir
        }

        private val usage: Class<*> by lazy {
            val classes = Files.createTempDirectory("anchor-classes")
            val files = sources.toFile().walk().filter { it.isFile }.map { it.path }.toList()
            val classpath = System.getProperty("java.class.path")
            // The test's own classpath supplies this library and the standard library, so
            // -no-stdlib and -no-reflect stop the compiler from adding copies of its own.
            val args = files + listOf("-d", classes.toString(), "-classpath", classpath, "-no-stdlib", "-no-reflect", "-jvm-target", "17", "-nowarn")
            assertEquals(ExitCode.OK, K2JVMCompiler().exec(System.err, *args.toTypedArray()))
            // Because the test's class loader is the parent, the compiled code shares this
            // library's classes with the arguments the tests pass in.
            URLClassLoader(arrayOf(classes.toUri().toURL()), AnchorCodegenTest::class.java.classLoader).loadClass("usage.UsageKt")
        }

        private fun use(function: String, vararg args: Any) {
            try {
                // single fails when no public method, or more than one, has that name; the null
                // receiver calls it as a top-level function.
                usage.methods.single { it.name == function }.invoke(null, *args)
            } catch (e: InvocationTargetException) {
                // Unwraps the reflection wrapper so that a failed assertion inside Usage.kt fails
                // the test with its own message.
                throw e.cause!!
            }
        }
    }

    @Test
    fun `writes a source per program, base instruction, type, account, instruction and event`() {
        val vault = sources.resolve("vault").toFile()
        // Comparing the paths as a set, relative to the vault directory, makes any extra or
        // missing file fail the test.
        val written = vault.walk().filter { it.isFile }.map { it.relativeTo(vault).path }.toSet()
        assertEquals(
            setOf(
                "program/VaultProgram.kt", "instruction/VaultBaseInstruction.kt", "instruction/DepositInstruction.kt", "instruction/RegisterInstruction.kt",
                "model/Vault.kt", "model/Status.kt", "model/Note.kt", "model/Marker.kt", "model/Deposited.kt",
                "model/VaultContent.kt", "account/VaultAccount.kt", "event/DepositedEvent.kt",
            ),
            written,
        )
    }

    @Test
    fun `the root context's package is the base package`() {
        val program = AnchorIDLReader().decodeIDL(resourceText("/anchor/vault-v2.json"), VAULT_PROGRAM)
        assertEquals("gen.vault", CodegenContext("gen.vault", program, 4).currentPackageName)
    }

    @Test
    fun `the vault client adds a deposit with its derived PDA and parses it back`() = use("vaultDeposit", OWNER)

    @Test
    fun `the ledger client writes unit and data enum variants and parses them back`() =
        use("ledgerRecord", OWNER, Address(ByteArray(32) { 1 }))

    @Test
    fun `an account decoder reads its account and refuses an account of another type`() = runBlocking {
        val rpc = TestNode.rpc()
        // The IDL account lives under the vault program but is not a vault account, so it serves
        // as the account of another type.
        use("vaultAccount", OWNER, rpc.getAccountInfo(VAULT_ACCOUNT), rpc.getAccountInfo(IDL_ACCOUNT))
        // A ledger Entry: owner, no amounts, a tag, points -3 and 5, Shape.Empty, Kind.DEBIT
        val entry = MessageDigest.getInstance("SHA-256").digest("account:Entry".toByteArray()).copyOf(8) +
            OWNER.toByteArray() + ByteArray(8) + byteArrayOf(-3, -1, 5, 0, 0, 0)
        // The entry is built locally, with the first 8 bytes of SHA-256 of "account:Entry" as its
        // discriminator, so no ledger account has to exist on the node.
        use("ledgerEntry", AccountInfo(ChainTimestamp(1L), OWNER, entry, false, 1UL, LEDGER_PROGRAM, 0UL, entry.size.toULong()))
    }

    @Test
    fun `events are parsed through the transaction parser`() = use("events", OWNER)
}
