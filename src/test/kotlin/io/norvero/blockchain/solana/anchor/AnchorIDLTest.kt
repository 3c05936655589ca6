/*
 * Tests IDL handling. AnchorIDLReader turns the sample legacy and v2 IDLs into one program model,
 * and the registered Jackson serializers write both formats back unchanged. JSON of neither format
 * is refused, and AnchorFetcher loads the vault IDL from its account on the test node. The program
 * addresses and resourceText are shared with AnchorCodegenTest.
 */
package io.norvero.blockchain.solana.anchor

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.norvero.blockchain.solana.TestNode
import io.norvero.blockchain.solana.anchor.idl.v1.ProgramIDLv1
import io.norvero.blockchain.solana.anchor.idl.v1.registerIDLv1Serializers
import io.norvero.blockchain.solana.anchor.idl.v2.DefinedFieldsIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.DefinedFieldsNamedIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.DefinedFieldsTupleIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.ProgramIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.TypeIDLv2
import io.norvero.blockchain.solana.anchor.idl.v2.registerIDLv2Serializers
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
import kotlin.test.assertIs

/** The sample IDLs' programs; the stand-in holds the vault program's IDL account. */
val LEDGER_PROGRAM = Address("AUQVnrE5a6n1M77VLE6r6E1uxptBuANySQHadfLTNugq")
val VAULT_PROGRAM = Address("7VaBq8KWHH8vNAxhoS4vHYeU8rfi1uNUWdHfffpmpKEg")

/**
 * The !! fails with a NullPointerException when no resource exists at that path.
 */
fun resourceText(path: String): String = AnchorIDLTest::class.java.getResource(path)!!.readText()

class AnchorIDLTest {
    @Test
    fun `reads a legacy and a v2 IDL`() {
        val reader = AnchorIDLReader()
        val ledger = reader.decodeIDL(resourceText("/anchor/ledger-v1.json"), LEDGER_PROGRAM)
        val vault = reader.decodeIDL(resourceText("/anchor/vault-v2.json"), VAULT_PROGRAM)

        assertEquals(LEDGER_PROGRAM, ledger.address)
        assertEquals("ledger", ledger.name.canonical)
        // single requires exactly one account in the ledger IDL, and the cast requires its type to
        // be a struct.
        val entryFields = (ledger.accounts.single().type as StructDefType).fields
        // The v1 [type, size] form of points must become an ArrayType of I16 with length 2.
        assertEquals(ArrayType(PrimitiveType.I16, 2), entryFields.single { it.name.source == "points" }.value)
        // The second defined type must be an enum whose variants carry 0, 1 and 2 fields, in that
        // order.
        assertEquals(listOf(0, 1, 2), (ledger.definedTypes[1].type as EnumDefType).variants.map { it.fields.size })

        assertEquals("vault", vault.name.canonical)
        assertEquals(Discriminator(byteArrayOf(-45, 8, -24, 43, 2, -104, 117, 119)), vault.accounts.single().discriminator)
        // Exactly one account named vault must appear among the first instruction's accounts, and
        // it must have PDA seeds.
        val pda = vault.instructions.first().accounts.flatMap { it.flatten() }.single { it.name.source == "vault" }.pda!!
        // The seeds in order are the constant bytes of "vault", a seed from the owner account,
        // then one from the slot argument.
        assertContentEquals("vault".toByteArray(), (pda.seeds[0] as PDAConfig.SeedConst).value)
        assertEquals(listOf(PDAConfig.SeedAccount("owner", null), PDAConfig.SeedArgument("slot")), pda.seeds.drop(1))
    }

    @Test
    fun `IDLs with composed types and generic array lengths are written back as they were read`() {
        val mapper = jacksonObjectMapper().apply {
            registerIDLv1Serializers(this)
            registerIDLv2Serializers(this)
        }
        val ledger: ProgramIDLv1 = mapper.readValue(resourceText("/anchor/ledger-v1.json"))
        // This is a round trip: data-class equality after writing and rereading shows that no
        // field was lost or altered.
        assertEquals(ledger, mapper.readValue<ProgramIDLv1>(mapper.writeValueAsString(ledger)))
        val vault: ProgramIDLv2 = mapper.readValue(resourceText("/anchor/vault-v2.json"))
        assertEquals(vault, mapper.readValue<ProgramIDLv2>(mapper.writeValueAsString(vault)))
        val generic: TypeIDLv2 = mapper.readValue("""{"array": [{"defined": {"name": "Note"}}, {"generic": "N"}]}""")
        // writerFor fixes the declared type as TypeIDLv2, so the value is written from the base
        // type rather than from its runtime subclass.
        assertEquals(generic, mapper.readValue<TypeIDLv2>(mapper.writerFor(TypeIDLv2::class.java).writeValueAsString(generic)))
        // Defined fields, named or a tuple, are told apart by their shape
        val tuple: DefinedFieldsIDLv2 = mapper.readValue("""["u8", {"vec": "u8"}]""")
        assertIs<DefinedFieldsTupleIDLv2>(tuple)
        assertEquals(tuple, mapper.readValue<DefinedFieldsIDLv2>(mapper.writeValueAsString(tuple)))
        // An array of objects with a name and a type reads as named fields, while an array of bare
        // types reads as a tuple.
        assertIs<DefinedFieldsNamedIDLv2>(mapper.readValue<DefinedFieldsIDLv2>("""[{"name": "a", "type": "u8"}]"""))
    }

    @Test
    fun `a JSON that is neither a v1 nor a v2 IDL is refused`() {
        assertFailsWith<IDLProcessingException> {
            // It has a name, but instructions is an object rather than an array.
            AnchorIDLReader().decodeIDL("""{"name": "nothing", "instructions": {}}""", VAULT_PROGRAM)
        }
    }

    @Test
    fun `fetches the program's IDL account, inflates it and reads it`() = runBlocking {
        val fetcher = AnchorFetcher(TestNode.rpc())
        // The inflated text has to equal the resource file exactly before it is decoded again.
        val raw = fetcher.getRawIDL(fetcher.fetchIDLAccount(VAULT_PROGRAM))

        assertEquals(resourceText("/anchor/vault-v2.json"), raw)
        assertEquals(listOf("deposit", "register"), AnchorIDLReader().decodeIDL(raw, VAULT_PROGRAM).instructions.map { it.name.source })
    }
}
