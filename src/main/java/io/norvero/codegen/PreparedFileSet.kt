/*
 * Writes each prepared file beneath the base path after creating all parent directories; an
 * existing file containing a keep marker is preserved, and the new content goes beside it with a
 * .new suffix.
 */
package io.norvero.codegen

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

data class PreparedFileSet(val basePath: String, val files: List<PreparedFile>) {
  fun write() {
    files.map { Path.of(basePath, it.path).parent }
      .forEach(Files::createDirectories)

    for (file in files) {
      var target = Path.of(basePath, file.path).toFile()

      target = if (target.exists() && checkForKeeping(target)) {
        Path.of(basePath, "${file.path}.new").toFile()
      } else {
        target
      }

      target.writeText(file.content)
    }
  }

  private fun checkForKeeping(file: File): Boolean {
    val content = file.readLines()

    // Matches lines such as '/// anchorgen: keep'; the slashes must start the line.
    val keepFlag = content.asSequence()
      .filter { it.startsWith("///") }
      .map { it.removePrefix("///").trim() }
      .filter { it.startsWith("anchorgen:") }
      .map { it.removePrefix("anchorgen:").trim() }
      .firstOrNull { it == "keep" }

    return keepFlag != null
  }
}
