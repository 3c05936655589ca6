/*
 * Records the structure of a Kotlin source file as in-memory models (classes, objects, enums,
 * properties, methods, constructors, type aliases) and gathers the imports those models need.
 * DSL.kotlin creates a SourceFile and runs the caller's builder on it. The ClassAdder,
 * PropertyAdder and ParameterAdder interfaces turn convenient arguments such as KClass,
 * ClassReference or modifier varargs into Class, Property and Parameter models, then hand them to
 * the single abstract method each implementor defines. Every model that names a type passes it to
 * its SourceFile's addImport, so the import set grows while the tree is built; mergeAndGetImports
 * filters and formats it. Several slots accept exactly one assignment and throw
 * IllegalArgumentException on a second.
 */
package io.norvero.codegen

import kotlin.reflect.KClass

class DSL {
    /**
     * Each constant carries the keyword text it stands for; MUTABLE maps to "var", which is a
     * declaration keyword rather than a modifier.
     */
    enum class Modifier(val value: String) {
        DATA("data"),
        ENUM("enum"),
        FINAL("final"),
        ABSTRACT("abstract"),
        SEALED("sealed"),
        OVERRIDE("override"),
        SUSPEND("suspend"),
        PUBLIC("public"),
        PRIVATE("private"),
        PROTECTED("protected"),
        MUTABLE("var"),
    }

    data class Import(
        val packageName: String,
        val outerClasses: List<String>,
        val name: String,
        val isWildcard: Boolean) {
        companion object {
            /**
             * Treats the last dot-separated segment as the name and everything before it as the
             * package, so outerClasses is always empty here: "java.util.List" gives package
             * "java.util" and name "List", and "java.util.*" gives a wildcard with an empty name.
             * A nested path such as "a.B.C" becomes package "a.B" with name "C". A string without
             * dots gives an empty package.
             */
            fun from(fullName: String): Import {
                val parts = fullName.split(".")
                val packageNameParts = parts.dropLast(1)
                val namePart = parts.last()
                val packageName = packageNameParts.joinToString(".")

                if (namePart == "*") {
                    return Import(packageName, listOf(), "", isWildcard = true)
                }

                return Import(packageName, listOf(), namePart, isWildcard = false)
            }
        }
    }

    /**
     * An implemented interface, plus the optional delegate text passed in through
     * Class.implements.
     */
    data class InterfaceReference(
        val classRef: ClassReference,
        val delegate: String? = null)

    /**
     * A single type argument, which is either a concrete class with its own modifiers
     * (SpecifierClass) or a star projection (SpecifierStar).
     */
    sealed class GenericSpecifier

    data class SpecifierClass constructor(
        val classReference: ClassReference,
        val modifiers: List<Modifier> = listOf()) : GenericSpecifier() {

        /**
         * Resolves the KClass to a reference, appends the given type arguments after any it
         * already has, and copies the modifier array into a list.
         */
        constructor(
            cls: KClass<*>,
            modifiers: Array<Modifier> = arrayOf(),
            generics: List<GenericSpecifier> = listOf()
        ) : this(ClassReference.from(cls).withGenerics(generics), modifiers.toList())
    }

    object SpecifierStar : GenericSpecifier()

    /**
     * Identifies a type by package, simple name, enclosing class names listed outermost first, and
     * type arguments. Because it is a data class, equality compares all four fields, and
     * SourceFile's known-reference check relies on that equality.
     */
    data class ClassReference(
        val packageName: String,
        val name: String,
        val outer: List<String> = listOf(),
        val genericSpecifiers: List<GenericSpecifier> = listOf()) {

        constructor(
            packageName: String,
            name: String,
            generics: Array<GenericSpecifier>,
            outer: List<String> = listOf()
        ) : this(packageName, name, outer, generics.toList())

        /**
         * Each vararg reference is wrapped as a SpecifierClass without modifiers. Because outer
         * comes after the vararg, it can only be passed by name.
         */
        constructor(
            packageName: String,
            name: String,
            vararg generics: ClassReference,
            outer: List<String> = listOf()
        ) : this(packageName, name, outer, generics.map { SpecifierClass(it) })

        /**
         * Every withGeneric/withGenerics overload returns a copy with the argument appended at the
         * end, so the receiver is left unchanged and the order of calls becomes the order of the
         * type arguments.
         */
        fun withGeneric(ref: ClassReference, vararg modifiers: Modifier): ClassReference =
            copy(genericSpecifiers = this.genericSpecifiers + SpecifierClass(ref, modifiers.toList()))

        fun withGeneric(specifier: GenericSpecifier): ClassReference =
            copy(genericSpecifiers = this.genericSpecifiers + specifier)

        /**
         * Builds one type argument from cls and its own arguments. For example,
         * ref.withGeneric(List::class, String::class) appends the single argument List<String>.
         */
        fun withGeneric(cls: KClass<*>, vararg generics: KClass<*>): ClassReference =
            copy(genericSpecifiers = this.genericSpecifiers + SpecifierClass(from(cls, *generics)))

        fun withGenerics(specifiers: List<GenericSpecifier>): ClassReference =
            copy(genericSpecifiers = this.genericSpecifiers + specifiers)

        /**
         * Creates a reference to a class nested in this one, in the same package. For example,
         * with package a.b, name Outer and outer [Top], getInternalClass("Inner") gives name Inner
         * with outer [Top, Outer]. This reference's own type arguments are not carried over.
         */
        fun getInternalClass(
            name: String,
            genericSpecifiers: List<GenericSpecifier> = listOf()
        ): ClassReference {
            return ClassReference(
                packageName,
                name,
                this.outer + this.name,
                genericSpecifiers)
        }

        companion object {
            inline fun <reified T : Any> from(): ClassReference = from(T::class)

            /**
             * Finds the package by stripping the nested path from the qualified name. For
             * a.b.Outer.Inner, outer is [Outer], inPackageName is "Outer.Inner", and removing both
             * suffixes leaves "a.b". Each generic is resolved without further arguments. The !!
             * operators throw when simpleName or qualifiedName is null, as they are for anonymous
             * classes.
             */
            fun from(cls: KClass<*>, vararg generics: KClass<*>): ClassReference {
                val outer = getOuterClasses(cls)
                val inPackageName = (outer + cls.simpleName!!).joinToString(".")

                val packageName = cls.qualifiedName!!.removeSuffix(inPackageName).removeSuffix(".")
                val name = cls.simpleName!!
                val decodedGenerics = generics.map { SpecifierClass(from(it)) }

                return ClassReference(packageName, name, outer, decodedGenerics)
            }

            /**
             * Walks the Java declaringClass chain from the innermost class outward, then reverses
             * it. For Inner declared in Middle, which is declared in Top, it collects [Middle,
             * Top] and returns [Top, Middle].
             */
            private fun getOuterClasses(cls: KClass<*>): List<String> {
                val result = mutableListOf<String>()

                var current = cls.java.declaringClass?.kotlin
                while (current != null) {
                    result.add(current.simpleName!!)
                    current = current.java.declaringClass?.kotlin
                }

                return result.reversed()
            }
        }
    }

    /**
     * The type of a value, whether it is nullable, and at most one initializer: default as inline
     * text or defaultBlock as prepared lines. Having neither is allowed.
     */
    data class ValueSpec constructor(
        val classReference: ClassReference,
        val nullable: Boolean = false,
        val default: String? = null,
        val defaultBlock: List<IndentWriter.IndentedLine>? = null) {
        init {
            if (default != null && defaultBlock != null) {
                throw IllegalArgumentException("Only one value initializer may be not null - either default or defaultBlock")
            }
        }

        constructor(
            cls: KClass<*>,
            generics: Array<KClass<*>>,
            nullable: Boolean = false,
            default: String? = null,
            defaultBlock: List<IndentWriter.IndentedLine>? = null
        ) : this(ClassReference.from(cls, *generics), nullable, default, defaultBlock)

        /**
         * IndentWriter.prepare is called here, while the ValueSpec is being constructed, and its
         * result becomes defaultBlock. default stays null, so the init check passes.
         */
        constructor(
            cls: KClass<*>,
            generics: Array<KClass<*>>,
            nullable: Boolean = false,
            defaultBlockBuilder: IndentWriter.Writer.() -> Unit
        ) : this(
            classReference = ClassReference.from(cls, *generics),
            nullable = nullable,
            defaultBlock = IndentWriter.prepare(defaultBlockBuilder))
    }

    data class Parameter(
        val name: String,
        val type: ValueSpec)

    /**
     * A property declaration. receiver and getterLine are optional, and every adder shown here
     * imports the receiver type whenever one is set.
     */
    data class Property(
        val name: String,
        val type: ValueSpec,
        val modifiers: List<Modifier>,
        val receiver: ClassReference? = null,
        val getterLine: String? = null) {
        constructor(
            name: String,
            type: ValueSpec,
            modifiers: Array<Modifier>,
            receiver: ClassReference? = null,
            getterLine: String? = null
        ) : this(name, type, modifiers.toList(), receiver, getterLine)
        
        /**
         * Wraps the reference in a non-nullable ValueSpec that has no initializer.
         */
        constructor(
            name: String,
            def: ClassReference,
            modifiers: Array<Modifier> = arrayOf(),
            receiver: ClassReference? = null,
            getterLine: String? = null
        ) : this(name, ValueSpec(def), modifiers.toList(), receiver, getterLine)
    }

    /**
     * A mutable model used for classes, data classes, enums, objects and companions. Its kind
     * comes from its modifiers (DATA or ENUM) or from the list it is registered in. It keeps its
     * SourceFile so that every type it touches is imported into that file.
     */
    class Class constructor(internal val file: SourceFile, val name: String, val modifiers: List<Modifier> = listOf()) : PropertyAdder, ClassAdder {
        internal var primaryConstructor: PrimaryConstructor? = null
        internal var constructors: ArrayList<Method> = arrayListOf()
        internal var parent: ClassReference? = null
        internal val interfaces = arrayListOf<InterfaceReference>()
        internal val properties = arrayListOf<Property>()
        internal val methods = arrayListOf<Method>()
        /**
         * Enum variants with a value and simple variants are kept in separate lists, so the
         * relative order between the two kinds is not recorded.
         */
        internal val enumVariants = arrayListOf<Pair<String, String>>()
        internal val enumVariantsSimple = arrayListOf<String>()
        internal val internalClasses = arrayListOf<Class>()
        internal val internalObjects = arrayListOf<Class>()
        internal var companion: Class? = null

        /**
         * The builder runs before the assignment, so if the builder throws, primaryConstructor
         * stays null. A second call throws.
         */
        fun primary(builder: PrimaryConstructor.() -> Unit) {
            if (primaryConstructor != null) {
                throw IllegalArgumentException("Primary constructor already defined")
            }

            val method = PrimaryConstructor(this)
            method.builder()
            primaryConstructor = method
        }

        /**
         * Secondary constructors are Methods with a null name and no modifiers, and any number of
         * them may be added.
         */
        fun constructor(builder: Method.() -> Unit) {
            val method = Method(file)
            method.builder()
            constructors.add(method)
        }

        /**
         * The parent's type arguments are imported as well, through
         * SourceFile.addImport(ClassReference).
         */
        fun extends(parent: ClassReference) {
            if (this.parent != null) {
                throw IllegalArgumentException("Parent class already defined")
            }
            this.parent = parent
            file.addImport(parent)
        }

        fun extends(parent: KClass<*>, vararg generics: KClass<*>) {
            extends(ClassReference.from(parent, *generics))
        }

        /**
         * Duplicates are not checked, so implementing the same interface twice stores it twice.
         */
        fun implements(iface: ClassReference, delegate: String? = null) {
            interfaces.add(InterfaceReference(iface, delegate))
            file.addImport(iface)
        }

        fun implements(iface: KClass<*>, generics: Array<KClass<*>>, delegate: String? = null) {
            implements(ClassReference.from(iface, *generics), delegate)
        }

        fun implements(iface: KClass<*>, delegate: String? = null) = implements(ClassReference.from(iface), delegate)

        inline fun <reified T : Any> implements(by: String? = null) = implements(ClassReference.from<T>(), by)

        /**
         * The companion is a Class with an empty name that shares this file, so its imports land
         * there too. It is stored only in the companion field and never passed to registerClass.
         */
        fun companion(builder: Class.() -> Unit) {
            if (companion != null) {
                throw IllegalArgumentException("Companion already defined")
            }

            val cls = Class(file, "")
            cls.builder()
            companion = cls
        }

        /**
         * Every PropertyAdder default overload ends up here, so the type and receiver imports
         * happen for each of them.
         */
        override fun addProperty(property: Property) {
            properties.add(property)
            file.addImport(property.type.classReference)

            if (property.receiver != null) {
                file.addImport(property.receiver)
            }
        }

        /**
         * The builder runs before the method is stored. The types of its parameters and return
         * value are imported inside Method itself, and only the receiver is imported here.
         */
        fun addMethod(
            name: String,
            vararg modifiers: Modifier,
            receiver: ClassReference? = null,
            builder: Method.() -> Unit
        ) {
            val method = Method(file, name, modifiers.toList(), receiver)
            method.builder()
            methods.add(method)

            if (receiver != null) {
                file.addImport(receiver)
            }
        }

        fun addEnumVariantWithValue(name: String, value: String) {
            enumVariants.add(name to value)
        }

        fun addEnumVariantSimple(name: String) {
            enumVariantsSimple.add(name)
        }

        /**
         * Receives nested declarations built through the ClassAdder helpers: addClass,
         * addDataClass and addEnumClass land here, while addObject goes to registerObject.
         */
        override fun registerClass(cls: Class) {
            internalClasses.add(cls)
        }

        override fun registerObject(cls: Class) {
            internalObjects.add(cls)
        }

        /**
         * Nested classes built through ClassAdder receive this same file, so their imports merge
         * into it.
         */
        override val sourceFile get() = file
    }

    /**
     * A function or constructor (name is null for constructors). Its body is either codeBlock or
     * codeInline, never both.
     */
    class Method(
        private val file: SourceFile,
        val name: String? = null,
        val modifiers: List<Modifier> = listOf(),
        val receiver: ClassReference? = null) : ParameterAdder {
        internal val parameters = arrayListOf<Parameter>()
        internal var returnValue: ValueSpec? = null
        internal var codeBlock: List<IndentWriter.IndentedLine>? = null
        internal var codeInline: String? = null

        override fun addParameter(parameter: Parameter) {
            parameters.add(parameter)
            file.addImport(parameter.type.classReference)
        }

        /**
         * Resolves to ParameterAdder.addParameter(name, cls) without any type arguments.
         */
        inline fun <reified T : Any> addParameter(name: String) = addParameter(name, T::class)

        inline fun <reified T : Any> returns() = returns(ClassReference.from<T>())
        
        /**
         * Rejects a second return value and a spec that carries default text, then imports the
         * return type and its generics.
         */
        fun returns(value: ValueSpec) {
            if (returnValue != null) {
                throw IllegalArgumentException("Return value already specified")
            }
            if (value.default != null) {
                throw IllegalArgumentException("Return value can't have default")
            }
            returnValue = value
            file.addImport(value.classReference)
        }

        /**
         * Wraps the reference without an initializer, so the default check in returns(ValueSpec)
         * always passes.
         */
        fun returns(value: ClassReference, nullable: Boolean = false) {
            val spec = ValueSpec(value, nullable)
            returns(spec)
        }

        /**
         * code and codeSimple block each other: once either has set the body, both throw.
         */
        fun code(handler: IndentWriter.Writer.() -> Unit) {
            if (codeBlock != null || codeInline != null) {
                throw IllegalArgumentException("Code block already specified")
            }
            val block = IndentWriter.prepare(handler)
            codeBlock = block
        }

        fun codeSimple(value: String) {
            if (codeBlock != null || codeInline != null) {
                throw IllegalArgumentException("Code block already specified")
            }
            codeInline = value
        }
    }

    /**
     * The comparison is true when both are set or neither is, and in either case the constructor
     * throws, so each instance holds exactly one of the two.
     */
    class ParameterOrProperty(
        val parameter: Parameter? = null,
        val property: Property? = null) {
        init {
            if ((parameter != null) == (property != null)) {
                throw IllegalArgumentException("Exactly parameter or property must be set")
            }
        }
    }

    /**
     * Plain parameters and property-declaring parameters share one list, which keeps their
     * declaration order. Their imports go to the owning class's file.
     */
    class PrimaryConstructor(private val cls: Class) : ParameterAdder, PropertyAdder {
        internal val parameters = arrayListOf<ParameterOrProperty>()

        override fun addParameter(parameter: Parameter) {
            parameters.add(ParameterOrProperty(parameter = parameter))
            cls.file.addImport(parameter.type.classReference)
        }

        override fun addProperty(property: Property) {
            parameters.add(ParameterOrProperty(property = property))
            cls.file.addImport(property.type.classReference)

            if (property.receiver != null) {
                cls.file.addImport(property.receiver)
            }
        }
    }

    data class TypeAlias(
        val name: String,
        val aliased: String)

    /**
     * The root model. name is lateinit and is set either from providedName or by the first class
     * passed to registerClass. Reading it before either has happened throws
     * UninitializedPropertyAccessException.
     */
    class SourceFile(providedName: String?) : ClassAdder, PropertyAdder {
        var packageName: String = ""
        lateinit var name: String
        internal val classes = arrayListOf<Class>()
        internal val objects = arrayListOf<Class>()
        internal val typeAliases = arrayListOf<TypeAlias>()
        internal val topLevelMethods = arrayListOf<Method>()
        internal val topLevelProperties = arrayListOf<Property>()
        /**
         * Import is a data class, so adding an identical import twice keeps only one entry.
         */
        private val imports = mutableSetOf<Import>()
        /**
         * References in this set are skipped by addImport(ClassReference), although their type
         * arguments are still imported.
         */
        private val knownClassReferences = mutableSetOf<ClassReference>()

        init {
            if (providedName != null) {
                this.name = providedName
            }
        }

        /**
         * Parses the text with Import.from and adds it directly. This skips both the
         * known-reference check and the recursion into generics.
         */
        fun addImport(spec: String) {
            val importSpec = Import.from(spec)
            imports.add(importSpec)
        }

        fun addMethod(
            name: String,
            vararg modifiers: Modifier,
            receiver: ClassReference? = null,
            builder: Method.() -> Unit
        ) {
            val method = Method(this, name, modifiers.toList(), receiver)
            method.builder()
            topLevelMethods.add(method)

            if (receiver != null) {
                addImport(receiver)
            }
        }

        override fun addProperty(property: Property) {
            topLevelProperties.add(property)

            addImport(property.type.classReference)
            if (property.receiver != null) {
                addImport(property.receiver)
            }
        }

        /**
         * Drops imports whose package is kotlin, kotlin.collections or the file's own package.
         * Non-nested imports from a wildcarded package are merged into its wildcard, which also
         * removes the wildcard entries themselves from regular. The result is sorted as plain
         * strings. For example, in package a.b, the imports java.util.*, java.util.List,
         * java.util.Map.Entry (outer [Map]) and kotlin.String give ["java.util.*",
         * "java.util.Map.Entry"].
         */
        internal fun mergeAndGetImports(): List<String> {
            val unneededImports = setOf("kotlin", "kotlin.collections", packageName)
            val filteredImports = imports
                .filter { !unneededImports.contains(it.packageName) }

            val wildcardedPackages = filteredImports.filter { it.isWildcard }.map { it.packageName }.toSet()
            val regular = filteredImports
                .filter { !(wildcardedPackages.contains(it.packageName) && it.outerClasses.isEmpty()) }
            val formattedWildcarded = wildcardedPackages.map { "$it.*" }
            val formattedRegular = regular.map { (listOf(it.packageName) + it.outerClasses + it.name).joinToString(".")  }

            return (formattedWildcarded + formattedRegular).sorted()
        }

        /**
         * Recurses into SpecifierClass arguments first and skips star projections, so Map<String,
         * List<Foo>> imports Map, String, List and Foo. The Import key leaves out the type
         * arguments, so List<String> and List<Int> collapse into a single import.
         */
        fun addImport(ref: ClassReference) {
            for (specifier in ref.genericSpecifiers) {
                if (specifier is SpecifierClass) {
                    addImport(specifier.classReference)
                }
            }

            if (knownClassReferences.contains(ref)) {
                return //known classes don't require importing
            }

            val import = Import(ref.packageName, ref.outer, ref.name, isWildcard = false)
            imports.add(import)
        }

        fun addImport(cls: KClass<*>, vararg generics: KClass<*>) {
            val ref = ClassReference.from(cls, *generics)
            addImport(ref)
        }

        inline fun <reified T : Any> addImport() = addImport(T::class)

        /**
         * Imports each reference in order through addImport(ClassReference), including its
         * generics.
         */
        fun addAllImports(refs: List<ClassReference>) {
            refs.forEach { addImport(it) }
        }

        /**
         * If no name was given to the constructor, the first registered top-level class names the
         * file.
         */
        override fun registerClass(cls: Class) {
            classes.add(cls)

            if (!this::name.isInitialized) {
                this.name = cls.name
            }
        }

        override fun registerObject(cls: Class) {
            objects.add(cls)
        }

        /**
         * Both strings are stored as given, and nothing is imported for the aliased type.
         */
        fun addTypeAlias(name: String, aliased: String) {
            val typeAlias = TypeAlias(name, aliased)
            typeAliases.add(typeAlias)
        }

        override val sourceFile get() = this
    }

    /**
     * Lets the ClassAdder defaults bind each new Class to the correct file.
     */
    interface SourceFileProvider {
        val sourceFile: SourceFile
    }

    /**
     * Each overload builds a Property and calls the single abstract addProperty, so recording the
     * property and importing its types are handled by the implementor.
     */
    interface PropertyAdder  {
        fun addProperty(property: Property)

        fun addProperty(name: String, type: ValueSpec, modifiers: List<Modifier>, receiver: ClassReference? = null, getterLine: String? = null) {
            val property = Property(name, type, modifiers, receiver, getterLine)
            addProperty(property)
        }

        fun addProperty(name: String, type: ValueSpec, modifiers: Array<Modifier>, receiver: ClassReference? = null, getterLine: String? = null) {
            val property = Property(name, type, modifiers.toList(), receiver, getterLine)
            addProperty(property)
        }

        /**
         * Both default and defaultBlock may be passed, but if both are non-null, the ValueSpec
         * init throws IllegalArgumentException.
         */
        fun addProperty(
            name: String,
            type: ClassReference,
            vararg modifiers: Modifier,
            nullable: Boolean = false,
            default: String? = null,
            defaultBlock: List<IndentWriter.IndentedLine>? = null,
            receiver: ClassReference? = null,
            getterLine: String? = null
        ) {
            addProperty(
                Property(
                    name,
                    ValueSpec(type, nullable, default, defaultBlock),
                    modifiers.toList(),
                    receiver,
                    getterLine))
        }

        /**
         * Passes the builder to IndentWriter.prepare right away and stores the result as the
         * default block. The default text stays null.
         */
        fun addProperty(name: String,
            classReference: ClassReference,
            vararg modifiers: Modifier,
            nullable: Boolean = false,
            receiver: ClassReference? = null,
            getterLine: String? = null,
            defaultBlockBuilder: IndentWriter.Writer.() -> Unit
        ) {
            val defaultBlock = IndentWriter.prepare(defaultBlockBuilder)

            addProperty(
                Property(
                    name,
                    ValueSpec(classReference, nullable, null, defaultBlock),
                    modifiers.toList(),
                    receiver,
                    getterLine))
        }

        /**
         * The generics list is converted to an array for the ValueSpec constructor, which resolves
         * them into the type's arguments.
         */
        fun addProperty(
            name: String,
            type: KClass<*>,
            vararg modifiers: Modifier,
            generics: List<KClass<*>> = listOf(),
            nullable: Boolean = false,
            default: String? = null,
            receiver: ClassReference? = null,
            getterLine: String? = null,
            defaultBlock: List<IndentWriter.IndentedLine>? = null
        ) {
            addProperty(
                Property(
                    name,
                    ValueSpec(type, generics.toTypedArray(), nullable, default, defaultBlock),
                    modifiers.toList(),
                    receiver,
                    getterLine))
        }

        fun addProperty(
            name: String,
            type: KClass<*>,
            vararg modifiers: Modifier,
            generics: List<KClass<*>> = listOf(),
            nullable: Boolean = false,
            receiver: ClassReference? = null,
            getterLine: String? = null,
            defaultBlockBuilder: IndentWriter.Writer.() -> Unit
        ) {
            addProperty(
                Property(
                    name,
                    ValueSpec(type, generics.toTypedArray(), nullable, defaultBlockBuilder),
                    modifiers.toList(),
                    receiver,
                    getterLine))
        }
    }

    /**
     * Every overload funnels into the single abstract addParameter, and the implementors shown
     * import the parameter type there.
     */
    interface ParameterAdder {
        fun addParameter(parameter: Parameter)

        fun addParameter(name: String, type: ValueSpec) {
            addParameter(Parameter(name, type))
        }

        fun addParameter(
            name: String,
            classReference: ClassReference,
            nullable: Boolean = false,
            default: String? = null
        ) {
            addParameter(Parameter(name, ValueSpec(classReference, nullable, default)))
        }

        /**
         * The generics are resolved as arguments of cls through ClassReference.from. The default
         * is inline text only.
         */
        fun addParameter(
            name: String,
            cls: KClass<*>,
            generics: Array<KClass<*>> = arrayOf(),
            nullable: Boolean = false,
            default: String? = null
        ) {
            addParameter(Parameter(name, ValueSpec(cls, generics, nullable, default)))
        }
    }

    /**
     * Each helper binds a new Class to sourceFile, runs the builder and only then registers it. A
     * class is therefore registered only if its builder finishes without throwing, and nested
     * declarations are registered with their parent before the parent itself is registered.
     */
    interface ClassAdder : SourceFileProvider {
        fun registerClass(cls: Class)
        fun registerObject(cls: Class)

        fun addDataClass(
            name: String,
            vararg modifiers: Modifier,
            builder: Class.() -> Unit
        ) {
            // DATA is appended after the caller's modifiers, so (PRIVATE) gives [PRIVATE, DATA].
            // Passing DATA explicitly as well lists it twice.
            val cls = Class(sourceFile, name, modifiers.toList() + Modifier.DATA)
            cls.builder()
            registerClass(cls)
        }

        fun addClass(
            name: String,
            vararg modifiers: Modifier,
            builder: Class.() -> Unit
        ) {
            val cls = Class(sourceFile, name, modifiers.toList())
            cls.builder()
            registerClass(cls)
        }

        fun addEnumClass(
            name: String,
            vararg modifiers: Modifier,
            builder: Class.() -> Unit
        ) {
            // ENUM is appended the same way, and variants are added inside the builder through
            // addEnumVariantWithValue or addEnumVariantSimple.
            val cls = Class(sourceFile, name, modifiers.toList() + Modifier.ENUM)
            cls.builder()
            registerClass(cls)
        }

        fun addObject(
            name: String,
            vararg modifiers: Modifier,
            builder: Class.() -> Unit
        ) {
            // Built exactly like addClass; only the registration target differs.
            val cls = Class(sourceFile, name, modifiers.toList())
            cls.builder()
            registerObject(cls)
        }
    }

    companion object {
        /**
         * The entry point: creates the file, runs the builder on it and returns it. If no fileName
         * is given, the name comes from the first class registered during the builder.
         */
        fun kotlin(
            fileName: String? = null,
            builder: SourceFile.() -> Unit
        ): SourceFile {
            val file = SourceFile(fileName)
            file.builder()
            return file
        }
    }

    /**
     * The message lambda is evaluated only when the condition fails, and the result is thrown as
     * InvalidDSLException. This is a member of a DSL instance, not of the companion.
     */
    internal fun require(condition: Boolean, lazyMessage: () -> String) {
        if (!condition) {
            throw InvalidDSLException(lazyMessage())
        }
    }

}

/**
 * Adds a property of type T, e.g. `addProperty<Address>("address")`.
 */
inline fun <reified T : Any> DSL.PropertyAdder.addProperty(
    name: String,
    vararg modifiers: DSL.Modifier,
    default: String? = null
) = addProperty(name, T::class, *modifiers, default = default)
