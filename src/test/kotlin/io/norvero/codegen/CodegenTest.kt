/*
 * Checks the code generator in three separate pieces. The DSL builds a file model that
 * CodeRenderer turns into Kotlin text, IndentWriter indents lines including an unfinished last
 * one, and PreparedFileSet writes generated files to disk while honouring a keep marker. The
 * rendering test matches text fragments rather than the whole file, so formatting outside those
 * fragments can change without failing it.
 */
package io.norvero.codegen

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CodegenTest {
    @Test
    fun `renders a source file with a class, companion and enum`() {
        // Only builds the file model. Nothing becomes text until renderFile is called below.
        val file = DSL.kotlin("Sample") {
            packageName = "org.sample"
            addImport("java.math.BigInteger")
            addDataClass("Sample") {
                primary {
                    addProperty("amount", DSL.ValueSpec(Long::class, arrayOf()), arrayOf())
                }
                // A secondary constructor whose code becomes the delegation to the primary
                // constructor, as the regex below checks.
                constructor {
                    addParameter<Int>("small")
                    codeSimple("this(small.toLong())")
                }
                // A method whose code is a single expression is rendered as an expression body.
                addMethod("doubled") {
                    returns(DSL.ClassReference.from(Long::class))
                    codeSimple("amount * 2")
                }
                companion {
                    addProperty("ZERO", DSL.ValueSpec(Int::class, arrayOf(), default = "0"), arrayOf())
                }
            }
            addEnumClass("Color") {
                addEnumVariantSimple("RED")
                addEnumVariantSimple("GREEN")
            }
        }

        val text = CodeRenderer(4).renderFile(file)

        assertTrue(text.startsWith("package org.sample\n"), text)
        assertTrue("import java.math.BigInteger" in text, text)
        assertTrue("data class Sample(" in text && "val amount: Long" in text, text)
        assertTrue("fun doubled(): Long = amount * 2" in text, text)
        // Allows any whitespace around the parameter, but requires the trailing comma after it.
        assertTrue(Regex("""constructor\(\s*small: Int,\s*\) : this\(small\.toLong\(\)\)""") in text, text)
        assertTrue("companion object" in text && "val ZERO: Int = 0" in text, text)
        assertTrue("enum class Color" in text && "RED," in text && "GREEN" in text, text)
    }

    @Test
    fun `an indented block's last unfinished line keeps its indent`() {
        // append leaves "go()" unterminated. The expected text shows it still gets four spaces of
        // indent and a newline before the closing brace.
        val text = IndentWriter.render(4) {
            line("run {")
            withIndent(1) { append("go()") }
            line("}")
        }
        assertEquals("run {\n    go()\n}\n", text)
    }

    @Test
    fun `a file marked keep is left alone and the new content goes beside it`() {
        val base = Files.createTempDirectory("codegen")
        val kept = base.resolve("a/Kept.kt").toFile()
        kept.parentFile.mkdirs()
        // The first line carries the keep marker, so write must leave this file untouched.
        kept.writeText("/// anchorgen: keep\nold\n")
        val plain = base.resolve("a/Plain.kt").toFile()
        plain.writeText("old\n")

        // Covers three cases: a kept file, a file that is overwritten, and a file in a directory
        // that does not exist yet.
        PreparedFileSet(
            basePath = base.toString(),
            files = listOf(PreparedFile("a/Kept.kt", "new\n"), PreparedFile("a/Plain.kt", "new\n"), PreparedFile("b/Fresh.kt", "new\n")),
        ).write()

        assertEquals("/// anchorgen: keep\nold\n", kept.readText())
        // The new content for a kept file lands beside it, under the same path with .new appended.
        assertEquals("new\n", base.resolve("a/Kept.kt.new").toFile().readText())
        assertEquals("new\n", plain.readText())
        // An overwritten file gets no .new copy.
        assertFalse(base.resolve("a/Plain.kt.new").toFile().exists())
        // b/ did not exist beforehand, so write creates missing directories.
        assertEquals("new\n", base.resolve("b/Fresh.kt").toFile().readText())
    }
}
