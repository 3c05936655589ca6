package io.norvero.codegen

/**
 * Render output while handling indent levels.
 *
 * Each line can be split and indentation is handled automatically. This allows writing code blocks
 * in context without regard to indent levels.
 *
 * IndentWriter will generate the lines of the input and their indent levels, which can be used to
 * return and handle lines from lower levels.
 */
class IndentWriter {
  data class IndentedLine(val indent: Int, val content: String)

  inner class Writer(private val indent: Int, private val currentLine: StringBuilder) {
    private var textWritten = false

    fun line(text: String = "") {
      this.write(text)
      this.write("\n")
    }

    fun append(text: String) {
      this.write(text)
    }

    fun addIndentedLine(line: IndentedLine) {
      // Buffered text goes out first so the added line keeps its position; its indent is relative
      // to this writer.
      this.flushIfDirty()
      addLine(indent + line.indent, line.content)
    }

    fun <T> join(separator: String, values: List<T>, builder: Writer.(T) -> Unit) {
      joinAny(separator, values, Writer::append, builder)
    }

    fun <T> joinLines(separator: String, values: List<T>, builder: Writer.(T) -> Unit) {
      joinAny(separator, values, Writer::line, builder)
    }

    private fun <T> joinAny(
        separator: String,
        values: List<T>,
        fn: Writer.(String) -> Unit,
        builder: Writer.(T) -> Unit
    ) {
      val separated = values.dropLast(1)
      // An empty list throws NoSuchElementException here, so callers must pass at least one value.
      val last = values.last()
      separated.forEach { item ->
        builder(item)
        fn(separator)
      }
      builder(last)
    }

    fun withIndent(indentDelta: Int, builder: Writer.() -> Unit) {
      // A pending partial line is flushed at the outer indent first, so it never picks up the
      // nested indent.
      this.flushIfDirty()
      // Nested writers share one line buffer; the nested writer flushes what it left pending, so
      // its last line keeps the nested indent.
      val writer = Writer(indent + indentDelta, this.currentLine)
      builder(writer)
      writer.flushIfDirty()
    }

    fun withSuffix(suffix: String, builder: Writer.() -> Unit) {
      val writer = Writer(indent, this.currentLine)
      builder(writer)
      // The suffix is added only if the nested builder wrote non-empty text, so an empty block
      // gets no trailing suffix.
      if (writer.textWritten) {
        this.append(suffix)
      }
    }

    private fun write(content: String) {
      if (content.isEmpty()) {
        return
      }

      textWritten = true
      // Every piece but the last ends a line and is flushed now; the last stays buffered. "a\nb"
      // flushes "a" and leaves "b" pending.
      val parts = content.split("\n")
      parts.dropLast(1).forEach(this::flush)
      currentLine.append(parts.last())
    }

    internal fun flush(content: String) {
      currentLine.append(content)
      val line = currentLine.toString()
      currentLine.clear()
      addLine(indent, line)
    }

    internal fun flushIfDirty() {
      if (currentLine.isNotEmpty()) {
        flush("")
      }
    }
  }

  private fun addLine(indent: Int, content: String) {
    lineList.add(IndentedLine(indent, content))
  }

  private val lineList: MutableList<IndentedLine> = ArrayList()

  val lines: List<IndentedLine>
    get() = this.lineList

  companion object {
    fun prepare(builder: Writer.() -> Unit): List<IndentedLine> {
      val root = IndentWriter()
      val writer = root.Writer(0, StringBuilder())
      builder(writer)
      // Without this final flush, text written after the last newline would be lost.
      writer.flushIfDirty()
      return root.lines
    }

    fun render(indentStep: Int, builder: Writer.() -> Unit): String {
      val lines = prepare(builder)
      return formatLines(lines, indentSize = indentStep)
    }

    private fun formatLines(lines: List<IndentedLine>, indentSize: Int): String {
      val indentCache = mutableMapOf<Int, String>()
      val builder = StringBuilder()
      lines.forEach { line ->
        val indent = indentCache.computeIfAbsent(line.indent) {" ".repeat(it * indentSize)}
        if (line.content.isNotEmpty()) {
          builder.append(indent)
          builder.append(line.content)
        }
        builder.append("\n")
      }
      return builder.toString()
    }
  }
}
