package net.torlazo.radio.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A small record file for the on-disk stores: one record a line, fields separated by tabs.
 *
 * A field keeps tabs, line breaks, backslashes and U+001F by escaping them, and a null field is
 * written as `\N`, so every value reads back as it was written. A write goes to a temp file in
 * the same folder that is then renamed over the old file, so a crash never leaves half a file.
 */
internal class TsvFile(private val file: File) {

    /** The records, or an empty list when there is no file. Throws on a record of another width. */
    fun read(width: Int): List<List<String?>> {
        if (!file.exists()) return emptyList()
        return file.readLines(Charsets.UTF_8).filter { it.isNotEmpty() }.map { line ->
            val fields = line.split('\t')
            if (fields.size != width) throw IOException("${file.name}: expected $width fields, got ${fields.size}")
            fields.map(::unescape)
        }
    }

    /** Replaces the file with [rows] in one rename. Throws when the write fails. */
    fun write(rows: List<List<String?>>) {
        val dir = file.absoluteFile.parentFile
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val tmp = File.createTempFile(file.name, ".tmp", dir)
        try {
            FileOutputStream(tmp).use { out ->
                val text = StringBuilder()
                for (row in rows) row.joinTo(text, "\t", postfix = "\n") { escape(it) }
                out.write(text.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            if (!tmp.renameTo(file)) throw IOException("cannot replace $file")
        } finally {
            tmp.delete()
        }
    }

    /** Removes the file; throws when it stays. */
    fun delete() {
        if (file.exists() && !file.delete()) throw IOException("cannot delete $file")
    }

    companion object {
        /** Separates the items of a list inside one field. */
        const val ITEM_SEPARATOR = '\u001f'

        fun escape(value: String?): String {
            if (value == null) return "\\N"
            val out = StringBuilder(value.length)
            for (c in value) {
                when (c) {
                    '\\' -> out.append("\\\\")
                    '\t' -> out.append("\\t")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    ITEM_SEPARATOR -> out.append("\\u")
                    else -> out.append(c)
                }
            }
            return out.toString()
        }

        fun unescape(field: String): String? {
            if (field == "\\N") return null
            if ('\\' !in field) return field
            val out = StringBuilder(field.length)
            var i = 0
            while (i < field.length) {
                val c = field[i++]
                if (c != '\\') {
                    out.append(c)
                    continue
                }
                if (i == field.length) throw IOException("dangling escape")
                out.append(
                    when (val e = field[i++]) {
                        '\\' -> '\\'
                        't' -> '\t'
                        'n' -> '\n'
                        'r' -> '\r'
                        'u' -> ITEM_SEPARATOR
                        else -> throw IOException("unknown escape \\$e")
                    }
                )
            }
            return out.toString()
        }

        /** One field holding [items]; an empty collection and a single empty item both give "". */
        fun joinItems(items: Collection<String>): String =
            items.joinToString(ITEM_SEPARATOR.toString()) { escape(it) }

        fun splitItems(field: String?): List<String> =
            if (field.isNullOrEmpty()) emptyList() else field.split(ITEM_SEPARATOR).map { unescape(it).orEmpty() }
    }
}
