/*
 * Internal case converters between camel or Pascal case and snake case; the Pascal conversion
 * titlecases the camel result.
 */
package io.norvero.blockchain.solana.anchor

/**
 * Holds the latest uppercase char, lowercased, so the last capital of an acronym run can start the
 * next word: "HTTPServer" becomes "http_server" and "myValue" becomes "my_value".
 */
internal fun String.toSnakeCase(): String {
    val builder = StringBuilder(length * 2)
    var bufferedChar: Char? = null
    var previousUpperCharsCount = 0
    for (c in this) {
        if (c.isUpperCase()) {
            if (previousUpperCharsCount == 0 && builder.isNotEmpty() && builder.last() != '_') {
                builder.append('_')
            }
            bufferedChar?.run { builder.append(this) }
            previousUpperCharsCount++
            bufferedChar = c.lowercaseChar()
        } else {
            if (bufferedChar != null) {
                // An underscore goes in only after a run of two or more capitals and before a
                // letter, so "ID2" stays "id2".
                if (previousUpperCharsCount > 1 && c.isLetter()) {
                    builder.append('_')
                }
                builder.append(bufferedChar)
                previousUpperCharsCount = 0
                bufferedChar = null
            }
            builder.append(c)
        }
    }
    if (bufferedChar != null) {
        builder.append(bufferedChar)
    }
    return builder.toString()
}

internal fun String.toCamelCase(): String {
    // Empty or all-underscore input leaves parts empty, so parts[0] throws; leading and doubled
    // underscores are dropped.
    val parts = this
        .split("_")
        .filter(String::isNotEmpty)
    val converted = listOf(parts[0]) + parts.drop(1).map { s ->
        s.replaceFirstChar { it.titlecaseChar() }
    }
    return converted.joinToString("")
}

internal fun String.toPascalCase(): String {
    return toCamelCase().replaceFirstChar { it.titlecaseChar() }
}
