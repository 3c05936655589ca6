package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.anchor.model.PDAConfig
import io.norvero.blockchain.solana.anchor.model.type.ArrayType
import io.norvero.blockchain.solana.anchor.model.type.EnumDefType
import io.norvero.blockchain.solana.anchor.model.type.PrimitiveType
import io.norvero.blockchain.solana.anchor.model.type.StructDefType
import io.norvero.blockchain.solana.core.Address
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The sample IDLs' programs; the stand-in holds the vault program's IDL account. */
val LEDGER_PROGRAM = Address("AUQVnrE5a6n1M77VLE6r6E1uxptBuANySQHadfLTNugq")
val VAULT_PROGRAM = Address("7VaBq8KWHH8vNAxhoS4vHYeU8rfi1uNUWdHfffpmpKEg")

fun resourceText(path: String): String = AnchorIDLTest::class.java.getResource(path)!!.readText()

class AnchorIDLTest {
    @Test
    fun `reads a legacy and a v2 IDL`() {
        val reader = AnchorIDLReader()
        val ledger = reader.decodeIDL(resourceText("/anchor/ledger-v1.json"), LEDGER_PROGRAM)
        val vault = reader.decodeIDL(resourceText("/anchor/vault-v2.json"), VAULT_PROGRAM)

        assertEquals(LEDGER_PROGRAM, ledger.address)
        assertEquals("ledger", ledger.name.canonical)
        val entryFields = (ledger.accounts.single().type as StructDefType).fields
        assertEquals(ArrayType(PrimitiveType.I16, 2), entryFields.single { it.name.source == "points" }.value)
        assertEquals(listOf(0, 1, 2), (ledger.definedTypes[1].type as EnumDefType).variants.map { it.fields.size })

        assertEquals("vault", vault.name.canonical)
        assertEquals(Discriminator(byteArrayOf(-45, 8, -24, 43, 2, -104, 117, 119)), vault.accounts.single().discriminator)
        val pda = vault.instructions.first().accounts.flatMap { it.flatten() }.single { it.name.source == "vault" }.pda!!
        assertContentEquals("vault".toByteArray(), (pda.seeds[0] as PDAConfig.SeedConst).value)
        assertEquals(listOf(PDAConfig.SeedAccount("owner", null), PDAConfig.SeedArgument("slot")), pda.seeds.drop(1))
    }

    @Test
    fun `a JSON that is neither a v1 nor a v2 IDL is refused`() {
        assertFailsWith<IDLProcessingException> {
            AnchorIDLReader().decodeIDL("""{"name": "nothing", "instructions": {}}""", VAULT_PROGRAM)
        }
    }

    @Test
    fun `fetches the program's IDL account, inflates it and reads it`() = runBlocking {
        val fetcher = AnchorFetcher(TestNode.rpc())
        val raw = fetcher.getRawIDL(fetcher.fetchIDLAccount(VAULT_PROGRAM))

        assertEquals(resourceText("/anchor/vault-v2.json"), raw)
        assertEquals(listOf("deposit", "register"), AnchorIDLReader().decodeIDL(raw, VAULT_PROGRAM).instructions.map { it.name.source })
    }
}
