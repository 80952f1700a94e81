/*
 * Parses by recursive descent over a single cursor, pos, shared by all the private readers: each
 * reader expects pos on its first character and leaves it just past its value. value dispatches on
 * the first non-whitespace character, objects and arrays call value for each member, and readValue
 * then checks that only whitespace follows. Every error goes through fail, which adds the offset.
 * An instance keeps its position, so it serves one readValue call.
 */
package net.torlazo.radio.data.local

/**
 * Minimal JSON reader for the station catalog. [readValue] returns a tree of `Map<String, Any?>`,
 * `List<Any?>`, `String`, `Number` (`Int` or `Long` for integral values, `Double` otherwise),
 * `Boolean` and `null`. Malformed input, including trailing content, throws
 * [IllegalArgumentException].
 */
class JsonReader(private val json: String) {
    private var pos = 0

    /** Reads the whole input as one JSON value. */
    fun readValue(): Any? {
        val value = value()
        skipWhitespace()
        // Without this check, input such as "1 2" would return 1.
        if (pos != json.length) fail("Trailing content")
        return value
    }

    private fun value(): Any? {
        skipWhitespace()
        if (pos >= json.length) fail("Unexpected end of input")
        return when (val c = json[pos]) {
            '{' -> objectValue()
            '[' -> arrayValue()
            '"' -> stringValue()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> if (c == '-' || c in '0'..'9') numberValue() else fail("Unexpected character '$c'")
        }
    }

    /**
     * Keys keep their input order; a repeated key overwrites the earlier value but keeps the first
     * key's position.
     */
    private fun objectValue(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        // Steps over the opening brace that value has already seen.
        pos++
        skipWhitespace()
        if (peek() == '}') {
            pos++
            return out
        }
        while (true) {
            skipWhitespace()
            // A trailing comma, as in {"a":1,}, fails here because the next character is not a
            // quote.
            if (peek() != '"') fail("Expected a key")
            val key = stringValue()
            skipWhitespace()
            expect(':')
            out[key] = value()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                '}' -> {
                    pos++
                    return out
                }
                else -> fail("Expected ',' or '}'")
            }
        }
    }

    private fun arrayValue(): List<Any?> {
        val out = ArrayList<Any?>()
        pos++
        skipWhitespace()
        // The empty array is handled before the loop, so a trailing comma, as in [1,], fails
        // inside value on ']'.
        if (peek() == ']') {
            pos++
            return out
        }
        while (true) {
            out += value()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                ']' -> {
                    pos++
                    return out
                }
                else -> fail("Expected ',' or ']'")
            }
        }
    }

    private fun stringValue(): String {
        pos++
        val sb = StringBuilder()
        while (true) {
            if (pos >= json.length) fail("Unterminated string")
            val c = json[pos++]
            when {
                c == '"' -> return sb.toString()
                c == '\\' -> {
                    if (pos >= json.length) fail("Unterminated escape")
                    when (val e = json[pos++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            // Exactly four hex digits are read; a surrogate pair arrives as two
                            // escapes, and the two chars appended form the pair in the result.
                            if (pos + 4 > json.length) fail("Bad unicode escape")
                            val code = json.substring(pos, pos + 4).toIntOrNull(16) ?: fail("Bad unicode escape")
                            sb.append(code.toChar())
                            pos += 4
                        }
                        else -> fail("Bad escape '\\$e'")
                    }
                }
                // Raw control characters below a space must be escaped in a JSON string.
                c < ' ' -> fail("Control character in string")
                else -> sb.append(c)
            }
        }
    }

    /**
     * Scans the whole number first and converts it afterwards; for example, 42 becomes an Int,
     * 3000000000 a Long, and 1.5 or 1e3 a Double.
     */
    private fun numberValue(): Number {
        val start = pos
        if (peek() == '-') pos++
        digits()
        var integral = true
        if (peek() == '.') {
            integral = false
            pos++
            digits()
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false
            pos++
            if (peek() == '+' || peek() == '-') pos++
            digits()
        }
        val text = json.substring(start, pos)
        // An integral text too large even for a Long, such as 99999999999999999999, falls through
        // to Double.
        if (integral) {
            text.toIntOrNull()?.let { return it }
            text.toLongOrNull()?.let { return it }
        }
        return text.toDoubleOrNull() ?: fail("Bad number '$text'")
    }

    /**
     * Requires at least one digit, so "-", "1." and "1e" all fail.
     */
    private fun digits() {
        val start = pos
        while (pos < json.length && json[pos] in '0'..'9') pos++
        if (pos == start) fail("Expected a digit")
    }

    private fun literal(word: String, value: Any?): Any? {
        // Only the word itself is checked, so "nullx" passes here and fails later at the separator
        // or trailing-content check.
        if (!json.startsWith(word, pos)) fail("Unexpected token")
        pos += word.length
        return value
    }

    private fun expect(c: Char) {
        if (peek() != c) fail("Expected '$c'")
        pos++
    }

    /**
     * Null at the end of input, so comparisons with expected characters fail cleanly instead of
     * indexing past the end.
     */
    private fun peek(): Char? = if (pos < json.length) json[pos] else null

    private fun skipWhitespace() {
        while (pos < json.length && json[pos].let { it == ' ' || it == '\n' || it == '\r' || it == '\t' }) pos++
    }

    /**
     * Returns Nothing, so it can stand in elvis and when branches that must produce a value.
     */
    private fun fail(message: String): Nothing =
        throw IllegalArgumentException("$message at offset $pos")
}
