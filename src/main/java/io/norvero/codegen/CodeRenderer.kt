/*
 * Turns a DSL.SourceFile model into Kotlin source text through one IndentWriter session.
 * renderFile writes the package, imports, type aliases, top-level properties, top-level methods,
 * classes and objects in that fixed order, with a blank line after each item. Classes and objects
 * share the parent/interface helper and writeClassBody, which recurses into nested classes, nested
 * objects and the companion, so indentation deepens with nesting. Parameter lists put each
 * parameter on its own line, two indent levels in, with a trailing comma.
 */
package io.norvero.codegen

/**
 * indentSize is handed unchanged to IndentWriter.render for every file this renderer produces.
 */
class CodeRenderer(val indentSize: Int) {

    fun renderFile(src: DSL.SourceFile): String {
        return IndentWriter.render(indentSize) {
            append("package ")
            line(src.packageName)
            line()

            // Each import string is written verbatim after "import ". The blank line below is
            // written even when there are no imports.
            src.mergeAndGetImports().forEach {
                append("import ")
                line(it)
            }
            line()

            src.typeAliases.forEach {
                writeTypeAlias(this, it)
                line()
            }

            src.topLevelProperties.forEach {
                writeProperty(this, it)
                line()
            }

            src.topLevelMethods.forEach {
                writeMethod(this, it)
                line()
            }

            src.classes.forEach { cls ->
                writeClass(this, cls)
                line()
            }

            src.objects.forEach { cls ->
                writeObject(this, cls)
                line()
            }
        }
    }

    private fun writeTypeAlias(writer: IndentWriter.Writer, typeAlias: DSL.TypeAlias) {
        writer.line("typealias ${typeAlias.name} = ${typeAlias.aliased}")
    }

    /**
     * The header always ends in a space, from ") " or the parent list, so "{" lands on the same
     * line. With no body, line() just ends the header, giving for example "class Foo() ".
     */
    private fun writeClass(writer: IndentWriter.Writer, cls: DSL.Class) {
        writeClassHeader(writer, cls)
        if (hasBody(cls)) {
            writer.line("{")
            writer.withIndent(1) {
                writeClassBody(this, cls)
            }
            writer.line("}")
        } else {
            writer.line()
        }
    }

    private fun writeObject(writer: IndentWriter.Writer, cls: DSL.Class) {
        writeObjectHeader(writer, cls)
        if (hasBody(cls)) {
            writer.line("{")
            writer.withIndent(1) {
                writeClassBody(this, cls)
            }
            writer.line("}")
        } else {
            writer.line()
        }
    }

    /**
     * Exactly one of parameter or property is expected. If parameter is null, property!! throws
     * when it is null too. A comma follows every entry, including the last, which Kotlin accepts
     * in constructor lists.
     */
    private fun writeParamsOrProperty(writer: IndentWriter.Writer, value: DSL.ParameterOrProperty) {
        if (value.parameter != null) {
            writeParameter(writer, value.parameter)
        } else {
            writeProperty(writer, value.property!!)
        }
        writer.append(",")
    }

    private fun writeParameter(writer: IndentWriter.Writer, parameter: DSL.Parameter) {
        writer.append(parameter.name)
        writer.append(": ")
        writeValueSpec(writer, parameter.type)
    }

    /**
     * Every modifier except MUTABLE is written as its keyword before the val/var keyword.
     */
    private fun writeProperty(writer: IndentWriter.Writer, property: DSL.Property) {
        val isMutable = property.modifiers.contains(DSL.Modifier.MUTABLE)
        // MUTABLE is rendered as "var" rather than as a modifier keyword
        val modifiers = property.modifiers - setOf(DSL.Modifier.MUTABLE)

        val mutability = if (isMutable) "var" else "val"

        writer.withSuffix(" ") {
            append(modifiers.joinToString(" ") { it.value })
        }
        writer.append(mutability)
        writer.append(" ")

        // A receiver turns this into an extension property, for example "val String.size2: Int".
        if (property.receiver != null) {
            writeTypeSpec(writer, property.receiver)
            writer.append(".")
        }

        writer.append(property.name)
        writer.append(": ")
        writeValueSpec(writer, property.type)

        // The getter goes through line() one indent level deeper than the declaration.
        if (property.getterLine != null) {
            writer.withIndent(1) {
                line("get() = ${property.getterLine}")
            }
        }
    }

    /**
     * The order is type, then "?", then the default, so a nullable Int with default null renders
     * as "Int? = null".
     */
    private fun writeValueSpec(writer: IndentWriter.Writer, spec: DSL.ValueSpec) {
        writeTypeSpec(writer, spec.classReference)
        if (spec.nullable) {
            writer.append("?")
        }
        if (spec.default != null) {
            writer.append(" = ")
            writer.append(spec.default)
        }
        // first() throws on an empty defaultBlock. For lines ["listOf(", "1,", ")"], "listOf("
        // stays on the declaration line and the rest go through addIndentedLine.
        if (spec.defaultBlock != null) {
            writer.append(" = ")
            val firstLine = spec.defaultBlock.first()
            val rest = spec.defaultBlock.drop(1)
            writer.append(firstLine.content)
            rest.forEach {
                writer.addIndentedLine(it)
            }
        }
    }

    /**
     * A separator follows every specifier except the last, so there is no trailing comma. For
     * example, Map with [SpecifierClass(String), SpecifierStar] renders as "Map<String, *>".
     */
    private fun writeTypeSpec(writer: IndentWriter.Writer, ref: DSL.ClassReference) {
        writer.append(ref.name)
        if (ref.genericSpecifiers.isNotEmpty()) {
            writer.append("<")
            for (element in ref.genericSpecifiers.dropLast(1)) {
                writeGenericTypeSpec(writer, element)
                writer.append(", ")
            }
            writeGenericTypeSpec(writer, ref.genericSpecifiers.last())
            writer.append(">")

        }
    }

    private fun writeGenericTypeSpec(writer: IndentWriter.Writer, ref: DSL.GenericSpecifier) {
        when (ref) {
            is DSL.SpecifierClass -> {
                writeTypeSpec(writer, ref.classReference)
            }
            is DSL.SpecifierStar -> {
                writer.append("*")
            }
        }
    }

    /**
     * Parentheses are written even without a primary constructor, so the header is at least "class
     * Foo() ". The "(" stays on the header line, and each parameter is followed by line() at
     * indent level 2.
     */
    private fun writeClassHeader(writer: IndentWriter.Writer, cls: DSL.Class) {
        val modifiers = cls.modifiers.map { it.value }.joinToString(" ")
        writer.withSuffix(" ") {
            append(modifiers)
        }
        writer.append("class ${cls.name}(")

        cls.primaryConstructor?.let { constructor ->
            if (constructor.parameters.isNotEmpty()) {
                writer.withIndent(2) {
                    constructor.parameters.forEach {
                        writeParamsOrProperty(this, it)
                        line()
                    }
                }
            }
        }
        writer.append(") ")

        writeParentAndInterfaces(writer, cls)
    }

    /**
     * Objects take no modifiers or constructor parameters here; cls.modifiers and
     * primaryConstructor are ignored.
     */
    private fun writeObjectHeader(writer: IndentWriter.Writer, cls: DSL.Class) {
        writer.append("object ")
        writer.append(cls.name)
        writer.append(" ")

        writeParentAndInterfaces(writer, cls)
    }

    private fun writeCompanionHeader(writer: IndentWriter.Writer, cls: DSL.Class) {
        writer.append("companion object ")
        writeParentAndInterfaces(writer, cls)

    }

    /**
     * The parent gets "()", so its constructor is called with no arguments. firstWritten makes
     * sure ", " appears only between entries. For example, parent Base and interface Runnable
     * delegated to r give ": Base(), Runnable by r ".
     */
    private fun writeParentAndInterfaces(writer: IndentWriter.Writer, cls: DSL.Class) {
        if (cls.parent != null || cls.interfaces.isNotEmpty()) {
            writer.append(": ")
            var firstWritten = false
            if (cls.parent != null) {
                writeTypeSpec(writer, cls.parent!!)
                writer.append("()")
                firstWritten = true
            }
            if (cls.interfaces.isNotEmpty()) {
                for (element in cls.interfaces) {
                    if (!firstWritten) {
                        firstWritten = true
                    } else {
                        writer.append(", ")
                    }
                    writeTypeSpec(writer, element.classRef)
                    if (element.delegate != null) {
                        writer.append(" by ")
                        writer.append(element.delegate)
                    }
                }
            }
            // The trailing space lets the caller's "{" follow on the same line.
            writer.append(" ")
        }
    }

    /**
     * Sections come in a fixed order: enum variants with values, simple variants, properties,
     * constructors and methods, nested classes, nested objects, then the companion. A section is
     * skipped when its list is empty.
     */
    private fun writeClassBody(writer: IndentWriter.Writer, cls: DSL.Class) {
        if (cls.enumVariants.isNotEmpty()) {
            // Each destructured pair becomes "name(value)". For example, [("A","1"),("B","2")]
            // gives A(1) and B(2), joined by ",", and the list is closed by ";".
            writer.joinLines(",", cls.enumVariants) { (name, value) ->
                append(name)
                append("(")
                append(value)
                append(")")
            }
            writer.line(";")
            writer.line()
        }
        if (cls.enumVariantsSimple.isNotEmpty()) {
            writer.joinLines(",", cls.enumVariantsSimple) { name ->
                append(name)
            }
            writer.line(";")
            writer.line()
        }

        if (cls.properties.isNotEmpty()) {
            writer.joinLines("", cls.properties) {
                writeProperty(this, it)
            }
            writer.line()
        }

        // Unlike the other sections, constructors and methods get no blank line after them.
        val functions = cls.constructors + cls.methods
        if (functions.isNotEmpty()) {
            writer.joinLines("", functions) {
                writeMethod(this, it)
            }
        }

        if (cls.internalClasses.isNotEmpty()) {
            writer.joinLines("", cls.internalClasses) {
                writeClass(this, it)
            }
            writer.line()
        }

        if (cls.internalObjects.isNotEmpty()) {
            writer.joinLines("", cls.internalObjects) {
                writeObject(this, it)
            }
            writer.line()
        }

        if (cls.companion != null) {
            writeCompanion(writer, cls.companion!!)
        }
    }


    /**
     * Modifiers, the signature, the return type and the body are written in that order. Method
     * parameters, unlike properties, are always plain parameters.
     */
    private fun writeMethod(writer: IndentWriter.Writer, method: DSL.Method) {
        val modifiers = method.modifiers.map { it.value }.joinToString(" ")
        writer.withSuffix(" ") {
            append(modifiers)
        }
        // A method with no name is a secondary constructor, whose inline code is its delegation
        // call, such as "this(id.toLong())".
        if (method.name == null) {
            writer.append("constructor(")
        } else {
            writer.append("fun ")
            if (method.receiver != null) {
                writeTypeSpec(writer, method.receiver)
                writer.append(".")
            }
            writer.append(method.name)
            writer.append("(")
        }

        if (method.parameters.isNotEmpty()) {
            writer.withIndent(2) {
                method.parameters.forEach {
                    writeParameter(this, it)
                    append(",")
                    line()
                }
            }
        }
        writer.append(")")

        if (method.returnValue != null) {
            writer.append(": ")
            writeValueSpec(writer, method.returnValue!!)
        }

        if (method.codeInline != null) {
            // " : " attaches a delegation call to a secondary constructor, while " = " gives an
            // expression body for a named method.
            writer.append(if (method.name == null) " : " else " = ")
            writer.line(method.codeInline!!)
        }

        if (method.codeBlock != null) {
            // " {" opens on the signature line. Each block line is passed to addIndentedLine one
            // level deeper, and "}" is written at the method's own level.
            writer.line(" {")
            writer.withIndent(1) {
                method.codeBlock!!.forEach {
                    addIndentedLine(it)
                }
            }
            writer.line("}")
        }
    }

    /**
     * Unlike writeClass, braces are always written here, even when the companion's body is empty.
     */
    private fun writeCompanion(writer: IndentWriter.Writer, companion: DSL.Class) {
        writeCompanionHeader(writer, companion)
        writer.line("{")
        writer.withIndent(1) {
            writeClassBody(this, companion)
        }
        writer.line("}")
    }

    /**
     * Secondary constructors count toward having a body.
     */
    private fun hasBody(cls: DSL.Class): Boolean {
        // This decides between braces and a bare header. The primary constructor, modifiers and
        // parent types never count toward having a body.
        return cls.constructors.isNotEmpty() ||
                cls.properties.isNotEmpty() ||
                cls.methods.isNotEmpty() ||
                cls.enumVariants.isNotEmpty() ||
                cls.enumVariantsSimple.isNotEmpty() ||
                cls.internalClasses.isNotEmpty() ||
                cls.internalObjects.isNotEmpty() ||
                cls.companion != null
    }
}
